/*
 * Runs the Expo modules off-device under Robolectric. Hote instantiates the classes listed in
 * expo-module.config.json and indexes their definitions by name. appeler runs one function and
 * waits on the main looper for its promise, and detruire runs the OnDestroy blocks. Exemple
 * replays a file of JSON calls through one host.
 */
package app.bralemex

import android.content.Context
import android.os.Looper.getMainLooper
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// The host's part, as the Expo runtime does it: creates the modules that expo-module.config.json
// registers, calls their functions by name, waits for the promise, and destroys them.
class Hote(contexte: Context) {
  private val noms = JSONObject(File("expo-module.config.json").readText()).getJSONObject("android").getJSONArray("modules")
  /**
   * Each class needs a public no-argument constructor, and appContext is set before definition()
   * is read below.
   */
  val modules = (0 until noms.length()).map { i ->
    (Class.forName(noms.getString(i)).getDeclaredConstructor().newInstance() as Module).apply {
      appContext = AppContext(contexte)
    }
  }
  private val definitions = modules.map { it.definition() }.associateBy { it.nom }

  fun appeler(module: String, fonction: String, vararg arguments: Any?): Promise {
    val promesse = Promise()
    try {
      // An unknown module or function name, or too few arguments, throws here and becomes
      // ERR_APPEL.
      definitions.getValue(module).fonctions.getValue(fonction)(arguments.toList(), promesse)
    } catch (e: Exception) {
      promesse.reject("ERR_APPEL", e.toString(), e)
    }
    val limite = System.currentTimeMillis() + 120_000
    while (!promesse.reglee && System.currentTimeMillis() < limite) {
      // Idling runs what the module posts to the main thread while this thread waits.
      shadowOf(getMainLooper()).idle()
      Thread.sleep(5)
    }
    // Promise keeps its first outcome, so a result arriving after this timeout is dropped.
    if (!promesse.reglee) promesse.reject("ERR_DELAI", "Pas de réponse", null)
    return promesse
  }

  /**
   * The definitions stay registered, so later calls still reach modules whose resources are
   * released.
   */
  fun detruire() = definitions.values.forEach { definition ->
    definition.destructions.forEach { it() }
    println("OnDestroy: ${definition.nom}")
  }
}

// The start: mvn -q test -Dtest=Exemple -Dappels=FILE, one call a line: ["Module","fonction",arguments…]
@RunWith(RobolectricTestRunner::class)
class Exemple {
  @Test fun lancer() {
    val hote = Hote(RuntimeEnvironment.getApplication())
    File(System.getProperty("appels")).readLines().filter { it.isNotBlank() }.forEach { ligne ->
      val appel = JSONArray(ligne)
      // Arguments keep their JSON types; a JSON null arrives as JSONObject.NULL, not as null.
      val arguments = (2 until appel.length()).map { appel.get(it) }.toTypedArray()
      val promesse = hote.appeler(appel.getString(0), appel.getString(1), *arguments)
      val valeur = JSONObject.wrap(promesse.valeur)
      println("$ligne -> " + (promesse.code?.let { "$it: ${promesse.message}" }
        ?: if (valeur is String) JSONObject.quote(valeur) else valeur.toString()))
    }
    hote.detruire()
  }
}
