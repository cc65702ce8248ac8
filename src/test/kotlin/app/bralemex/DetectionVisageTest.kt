/*
 * Checks the DetectionVisage module through Hote, which blocks until each promise settles:
 * detecter gives the face box as fractions of the photo, empreinte gives a unit-length vector of
 * 128 values, EXIF rotation and content URIs are honoured, and unreadable or faceless photos
 * reject with fixed codes.
 */
package app.bralemex

import android.net.Uri
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DetectionVisageTest {
  private val application = RuntimeEnvironment.getApplication()
  /**
   * JUnit builds a new instance for each test, so each test gets fresh modules from a new host.
   */
  private val hote = Hote(application)
  private val photos = "src/test/resources/photos/"

  private fun appeler(fonction: String, uri: String) = hote.appeler("DetectionVisage", fonction, uri)

  @Suppress("UNCHECKED_CAST")
  private fun visages(uri: String): List<Map<String, Double>> {
    // A rejected call leaves valeur null, so this cast throws instead of an assertion failing.
    val reponse = appeler("detecter", uri).valeur as Map<String, Any>
    return reponse["visages"] as List<Map<String, Double>>
  }

  @Suppress("UNCHECKED_CAST")
  private fun empreinte(uri: String) = (appeler("empreinte", uri).valeur as Map<String, Any>)["empreinte"] as List<Double>

  @Test fun detecterDonneLeVisageNormalise() {
    val reponse = appeler("detecter", "file://${File(photos + "astronaut.jpg").absolutePath}").valeur as Map<*, *>
    assertEquals(512.0, reponse["largeur"])
    @Suppress("UNCHECKED_CAST") val visage = (reponse["visages"] as List<Map<String, Double>>).single()
    // The face lies at about 177,67 93x93 on the 512 px photo.
    assertEquals(0.34, visage.getValue("x"), 0.03)
    assertEquals(0.13, visage.getValue("y"), 0.03)
    // Worked through: 177 / 512 ≈ 0.35, 67 / 512 ≈ 0.13 and 93 / 512 ≈ 0.18, each within the 0.03
    // tolerance.
    assertEquals(0.18, visage.getValue("largeur"), 0.03)
    // A delta of zero works because the face detector here gives eye-open probabilities of exactly
    // 0 or 1.
    assertEquals(1.0, visage.getValue("oeilGauche"), 0.0)
  }

  @Test fun empreinteDeLongueurUn() {
    val reponse = appeler("empreinte", photos + "astronaut.jpg").valeur as Map<*, *>
    val vecteur = reponse["empreinte"] as List<*>
    assertEquals(128, vecteur.size)
    // A sum of squares of 1 means a unit L2 norm, which lets empreintesDuMemeVisagePlusProches use
    // a plain dot product as the cosine.
    assertEquals(1.0, vecteur.sumOf { (it as Double) * it }, 1e-4)
    assertEquals(1, reponse["nbVisages"])
    assertEquals(0.18, reponse["largeur"] as Double, 0.03)
  }

  @Test fun empreintesDuMemeVisagePlusProches() {
    val original = empreinte(photos + "astronaut.jpg")
    fun cosinus(autre: List<Double>) = original.indices.sumOf { original[it] * autre[it] }
    // The same face rescaled to 448 px must score above a different person's face.
    assertTrue(cosinus(empreinte(photos + "astronaut_448.jpg")) > cosinus(empreinte(photos + "grace_hopper.jpg")))
  }

  @Test fun orientationExifAppliquee() {
    // No face is expected on the turned photo, so a face on the EXIF-90 one can only come from
    // applying its orientation tag.
    assertEquals(0, visages(photos + "astronaut_tourne.jpg").size)
    assertEquals(1, visages(photos + "astronaut_exif90.jpg").size)
  }

  @Test fun uriDeContenu() {
    val uri = "content://app.bralemex.test/astronaut.jpg"
    // Robolectric's shadow resolver serves this stream for that URI, so no provider is needed.
    shadowOf(application.contentResolver).registerInputStream(Uri.parse(uri), File(photos + "astronaut.jpg").inputStream())
    assertEquals(1, visages(uri).size)
    // The copy made for decoding does not stay in the cache.
    assertEquals(0, application.cacheDir.listFiles()!!.count { it.name.startsWith("visage-") })
  }

  @Test fun erreurs() {
    assertEquals(0, visages(photos + "fruits.jpg").size)
    assertEquals("AUCUN_VISAGE", appeler("empreinte", photos + "fruits.jpg").code)
    // At 384 px the eyes are too small for the detector's landmarks.
    assertEquals("REPERES", appeler("empreinte", photos + "astronaut_384.jpg").code)
    for (fonction in listOf("detecter", "empreinte")) {
      assertEquals("ERR_IMAGE", appeler(fonction, photos + "absente.jpg").code)
      // An existing file that is not an image must reject the same way as a missing one.
      assertEquals("ERR_IMAGE", appeler(fonction, "expo-module.config.json").code)
    }
  }
}
