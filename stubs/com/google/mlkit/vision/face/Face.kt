// Stand-in for ML Kit's Face and FaceLandmark (not served): what the detector found on one face.
package com.google.mlkit.vision.face

import android.graphics.PointF
import android.graphics.Rect

class FaceLandmark(val landmarkType: Int, val position: PointF) {
  companion object {
    const val LEFT_EYE = 1
    const val RIGHT_EYE = 2
    const val NOSE_BASE = 3
    const val MOUTH_LEFT = 4
    const val MOUTH_RIGHT = 5
  }
}

class Face(
  val boundingBox: Rect,
  val headEulerAngleX: Float,
  val headEulerAngleY: Float,
  val headEulerAngleZ: Float,
  val smilingProbability: Float?,
  val leftEyeOpenProbability: Float?,
  val rightEyeOpenProbability: Float?,
  private val reperes: List<FaceLandmark>
) {
  fun getLandmark(type: Int) = reperes.firstOrNull { it.landmarkType == type }
}
