// Stand-in for ML Kit's offline translation (not served): Apertium (Debian) translates, through one of
// its installed modes or two chained through a third language. As with ML Kit, a translator fails
// while the model of either of its languages is not downloaded.
package com.google.mlkit.nl.translate

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.model.RemoteModel
import com.google.mlkit.common.model.RemoteModelManager
import java.io.Closeable
import java.util.Locale
import java.util.concurrent.Executors

object TranslateLanguage {
  private val codes = Locale.getISOLanguages().associateBy { Locale(it).isO3Language }

  // Each installed mode, such as "fra-cat" or "fr-es", as its two-letter source and target and its name.
  internal val modes: List<Triple<String, String, String>> by lazy {
    val sortie = ProcessBuilder("apertium", "-l").start().inputStream.bufferedReader().readLines()
    sortie.mapNotNull { ligne ->
      val (source, cible) = Regex("""\s*([a-z]{2,3})-([a-z]{2,3})""").matchEntire(ligne)?.destructured ?: return@mapNotNull null
      Triple(codes[source] ?: source, codes[cible] ?: cible, ligne.trim())
    }
  }

  /**
   * Only languages that an installed Apertium mode reads or writes count here, so a tag that ML
   * Kit supports can still give null.
   */
  @JvmStatic fun fromLanguageTag(tag: String): String? {
    val langue = Locale.forLanguageTag(tag).language
    return langue.takeIf { modes.any { (source, cible) -> langue == source || langue == cible } }
  }
}

class TranslateRemoteModel private constructor(langue: String) : RemoteModel(langue) {
  class Builder(private val langue: String) {
    fun build() = TranslateRemoteModel(langue)
  }
}

class TranslatorOptions private constructor(val source: String, val cible: String) {
  class Builder {
    private var source = ""
    private var cible = ""

    fun setSourceLanguage(langue: String) = apply { source = langue }
    fun setTargetLanguage(langue: String) = apply { cible = langue }
    fun build() = TranslatorOptions(source, cible)
  }
}

object Translation {
  @JvmStatic fun getClient(options: TranslatorOptions) = Translator(options)
}

class Translator(private val options: TranslatorOptions) : Closeable {
  @Volatile private var ferme = false

  fun translate(texte: String): Task<String> {
    if (ferme) return Tasks.forException(IllegalStateException("Traducteur fermé"))
    return Tasks.call(executeur) {
      val gestionnaire = RemoteModelManager.getInstance()
      for (langue in listOf(options.source, options.cible)) {
        check(gestionnaire.estTelecharge(TranslateRemoteModel.Builder(langue).build())) {
          "Modèle $langue non téléchargé"
        }
      }
      chemin().fold(texte) { entree, mode -> apertium(mode, entree) }
    }
  }

  // A direct mode, else two chained through a third language.
  private fun chemin(): List<String> {
    val modes = TranslateLanguage.modes
    modes.firstOrNull { it.first == options.source && it.second == options.cible }?.let { return listOf(it.third) }
    for (premier in modes.filter { it.first == options.source }) {
      val second = modes.firstOrNull { it.first == premier.second && it.second == options.cible }
      if (second != null) return listOf(premier.third, second.third)
    }
    // A pair with no direct mode and no two-step chain fails the task, whereas ML Kit translates
    // between any two of its languages.
    throw IllegalArgumentException("Aucun mode ${options.source}-${options.cible}")
  }

  private fun apertium(mode: String, texte: String): String {
    val processus = ProcessBuilder("apertium", "-u", mode).apply { environment()["LC_ALL"] = "C.UTF-8" }.start()
    processus.outputStream.use { it.write(texte.toByteArray()) }
    val sortie = processus.inputStream.bufferedReader().readText().trim()
    check(processus.waitFor() == 0) { "apertium $mode: ${processus.errorStream.bufferedReader().readText()}" }
    return sortie
  }

  override fun close() {
    ferme = true
  }

  companion object {
    private val executeur = Executors.newCachedThreadPool()
  }
}
