// Stand-in for ML Kit's model manager (not served) and its model server: the manager keeps the set
// of models downloaded in this process; there is no network to wait for, so a download ends at once.
package com.google.mlkit.common.model

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.ConcurrentHashMap

abstract class RemoteModel(val nomModele: String)

class DownloadConditions private constructor() {
  class Builder {
    // Wi-Fi or not, the stand-in server is reached at once.
    fun requireWifi() = this
    fun build() = DownloadConditions()
  }
}

class RemoteModelManager private constructor() {
  private val telecharges = ConcurrentHashMap.newKeySet<String>()

  fun estTelecharge(modele: RemoteModel) = modele.nomModele in telecharges

  fun isModelDownloaded(modele: RemoteModel): Task<Boolean> = Tasks.forResult(estTelecharge(modele))

  fun download(modele: RemoteModel, conditions: DownloadConditions): Task<Void> {
    telecharges += modele.nomModele
    return Tasks.forResult(null)
  }

  companion object {
    private val instance = RemoteModelManager()

    @JvmStatic fun getInstance() = instance
  }
}
