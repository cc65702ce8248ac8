// Stand-in for ML Kit's face detector (not served): OpenCV's Haar cascades (Debian's opencv-data) on
// the bitmap's grey pixels, a face, then its eyes in the upper half and its smile in the lower half.
// Angles and landmarks are estimated from where those sit; what wasn't found is null.
package com.google.mlkit.vision.face

import android.graphics.PointF
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.Executors
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfRect
import org.opencv.core.Rect
import org.opencv.core.Size
import org.opencv.objdetect.CascadeClassifier

object FaceDetection {
  @JvmStatic fun getClient(options: FaceDetectorOptions) = FaceDetector(options)
}

class FaceDetector(private val options: FaceDetectorOptions) {
  private val echelle = if (options.performance == FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE) 1.1 else 1.2

  fun process(image: InputImage): Task<List<Face>> = Tasks.call(executeur) {
    val visages = cascades.visages // loads OpenCV's library before the first Mat
    val gris = gris(image)
    chercher(visages, gris, options.tailleMin * gris.cols(), echelle, 5).map { visage(gris, it) }
  }

  private fun gris(image: InputImage): Mat {
    val b = image.bitmap
    val pixels = IntArray(b.width * b.height)
    b.getPixels(pixels, 0, b.width, 0, 0, b.width, b.height)
    val octets = ByteArray(pixels.size) {
      val p = pixels[it]
      (((p shr 16 and 0xFF) * 299 + (p shr 8 and 0xFF) * 587 + (p and 0xFF) * 114) / 1000).toByte()
    }
    val gris = Mat(b.height, b.width, CvType.CV_8UC1)
    gris.put(0, 0, octets)
    when (image.rotation) {
      90 -> Core.rotate(gris, gris, Core.ROTATE_90_CLOCKWISE)
      180 -> Core.rotate(gris, gris, Core.ROTATE_180)
      270 -> Core.rotate(gris, gris, Core.ROTATE_90_COUNTERCLOCKWISE)
    }
    return gris
  }

  // Eyes and smiles are searched with a finer scale and fewer neighbours, to be found behind glasses.
  private fun chercher(cascade: CascadeClassifier, zone: Mat, min: Float = 0f, echelle: Double = 1.05, voisins: Int = 2): List<Rect> {
    val trouves = MatOfRect()
    cascade.detectMultiScale(zone, trouves, echelle, voisins, 0, Size(min.toDouble(), min.toDouble()), Size())
    return trouves.toList().sortedByDescending { it.area() }
  }

  private fun visage(gris: Mat, v: Rect): Face {
    val milieu = v.height / 2
    val centreX = v.x + v.width / 2f
    val yeux = chercher(cascades.yeux, gris.submat(v.y, v.y + milieu, v.x, v.x + v.width))
      .map { PointF(v.x + it.x + it.width / 2f, v.y + it.y + it.height / 2f) }
    // The subject's right eye is on the image's left.
    val droit = yeux.firstOrNull { it.x < centreX }
    val gauche = yeux.firstOrNull { it.x >= centreX }
    val bouche = chercher(cascades.sourires, gris.submat(v.y + milieu, v.y + v.height, v.x, v.x + v.width))
      .firstOrNull()?.let { Rect(v.x + it.x, v.y + milieu + it.y, it.width, it.height) }

    var nez: PointF? = null
    var roulis = 0f
    var lacet = 0f
    var tangage = 0f
    if (droit != null && gauche != null) {
      val yeuxX = (droit.x + gauche.x) / 2
      val yeuxY = (droit.y + gauche.y) / 2
      roulis = -Math.toDegrees(Math.atan2((gauche.y - droit.y).toDouble(), (gauche.x - droit.x).toDouble())).toFloat()
      lacet = 90f * (yeuxX - centreX) / v.width
      if (bouche != null) {
        val boucheY = bouche.y + bouche.height / 2f
        tangage = 90f * (v.y + milieu - (yeuxY + boucheY) / 2) / v.height
        // The nose base lies between the eye line and the mouth.
        nez = PointF((yeuxX + bouche.x + bouche.width / 2f) / 2, (yeuxY + boucheY) / 2)
      }
    }
    val reperes = mutableListOf<FaceLandmark>()
    if (options.reperes == FaceDetectorOptions.LANDMARK_MODE_ALL) {
      nez?.let { reperes += FaceLandmark(FaceLandmark.NOSE_BASE, it) }
      droit?.let { reperes += FaceLandmark(FaceLandmark.RIGHT_EYE, it) }
      gauche?.let { reperes += FaceLandmark(FaceLandmark.LEFT_EYE, it) }
      bouche?.let {
        val y = it.y + it.height / 2f
        reperes += FaceLandmark(FaceLandmark.MOUTH_RIGHT, PointF(it.x.toFloat(), y))
        reperes += FaceLandmark(FaceLandmark.MOUTH_LEFT, PointF((it.x + it.width).toFloat(), y))
      }
    }
    val classer = options.classification == FaceDetectorOptions.CLASSIFICATION_MODE_ALL
    fun probabilite(trouve: Any?) = if (!classer) null else if (trouve != null) 1f else 0f
    return Face(
      android.graphics.Rect(v.x, v.y, v.x + v.width, v.y + v.height),
      tangage, lacet, roulis,
      probabilite(bouche), probabilite(gauche), probabilite(droit), reperes
    )
  }

  private class Cascades {
    init {
      System.loadLibrary(Core.NATIVE_LIBRARY_NAME)
    }

    val visages = charger("haarcascade_frontalface_alt2.xml")
    val yeux = charger("haarcascade_eye_tree_eyeglasses.xml")
    val sourires = charger("haarcascade_smile.xml")

    private fun charger(nom: String) = CascadeClassifier("/usr/share/opencv4/haarcascades/$nom")
  }

  companion object {
    // One thread: the cascades are shared.
    private val executeur = Executors.newSingleThreadExecutor()
    private val cascades by lazy { Cascades() }
  }
}
