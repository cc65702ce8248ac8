/*
 * Checks the TraductionTelephone module through Hote: language identification, model availability
 * and download, and translation between downloaded languages. It also checks that destroying the
 * module closes the identifier and every translator it opened.
 */
package app.bralemex

import app.bralemex.traductiontelephone.TraductionTelephoneModule
import com.google.mlkit.nl.translate.Translator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TraductionTelephoneTest {
  private val hote = Hote(RuntimeEnvironment.getApplication())

  private fun appeler(fonction: String, vararg arguments: Any) = hote.appeler("TraductionTelephone", fonction, *arguments)

  @Test fun identifier() {
    assertEquals("fr", appeler("identifier", "Le chat dort sur le canapé du salon.").valeur)
    assertEquals("en", appeler("identifier", "The cat is sleeping on the sofa.").valeur)
    assertEquals("und", appeler("identifier", "0123 4567 89").valeur)
    // Digits and nonsense must not be confident enough to name a language, so they give und.
    assertEquals("und", appeler("identifier", "asdfgh qwerty zxcvb").valeur)
    // Destroying the module closes the identifier too.
    hote.detruire()
    // The same host is reused after detruire, so this call reaches the destroyed module.
    assertEquals("ERR_LANGUE", appeler("identifier", "Le chat dort sur le canapé du salon.").code)
  }

  @Test fun modeles() {
    assertEquals(false, appeler("modeleDisponible", "ca").valeur)
    assertEquals(true, appeler("telecharger", "ca", true).valeur)
    assertEquals(true, appeler("modeleDisponible", "ca").valeur)
    // zz matches no known language, so it is never available and cannot be downloaded.
    assertEquals(false, appeler("modeleDisponible", "zz").valeur)
    assertEquals("ERR_LANGUE", appeler("telecharger", "zz", false).code)
  }

  @Test fun traduireEtFermer() {
    appeler("telecharger", "fr", false)
    appeler("telecharger", "en", false)
    // No mode goes from French to English: two are chained.
    assertTrue(appeler("traduire", "Bonjour le monde", "fr", "en").valeur.toString().contains("world"))
    // Spanish is never downloaded here.
    assertEquals("ERR_TRADUCTION", appeler("traduire", "Hello", "en", "es").code)
    // An unknown code is rejected with its own code, before any translation.
    assertEquals("ERR_LANGUE", appeler("traduire", "Hello", "en", "zz").code)

    val module = hote.modules.filterIsInstance<TraductionTelephoneModule>().single()
    // The private field is read by reflection, so renaming traducteurs breaks this test.
    @Suppress("UNCHECKED_CAST")
    val traducteurs = module.javaClass.getDeclaredField("traducteurs").apply { isAccessible = true }
      .get(module) as Map<String, Translator>
    val ouverts = traducteurs.values.toList()
    // The three traduire calls must leave exactly two translators open.
    assertEquals(2, ouverts.size)
    hote.detruire()
    // A closed translator fails at once, so exception is set without waiting on the task.
    ouverts.forEach { assertNotNull(it.translate("Bonjour").exception) }
  }
}
