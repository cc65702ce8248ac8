// Stand-in for ML Kit's FaceDetectorOptions (not served): the settings the detector honours.
package com.google.mlkit.vision.face

class FaceDetectorOptions private constructor(
  val performance: Int,
  val classification: Int,
  val reperes: Int,
  val tailleMin: Float
) {
  class Builder {
    private var performance = PERFORMANCE_MODE_FAST
    private var classification = CLASSIFICATION_MODE_NONE
    private var reperes = LANDMARK_MODE_NONE
    private var tailleMin = 0.1f

    fun setPerformanceMode(mode: Int) = apply { performance = mode }
    fun setClassificationMode(mode: Int) = apply { classification = mode }
    fun setLandmarkMode(mode: Int) = apply { reperes = mode }
    fun setMinFaceSize(taille: Float) = apply { tailleMin = taille }
    fun build() = FaceDetectorOptions(performance, classification, reperes, tailleMin)
  }

  companion object {
    const val PERFORMANCE_MODE_FAST = 1
    const val PERFORMANCE_MODE_ACCURATE = 2
    const val CLASSIFICATION_MODE_NONE = 1
    const val CLASSIFICATION_MODE_ALL = 2
    const val LANDMARK_MODE_NONE = 1
    const val LANDMARK_MODE_ALL = 2
  }
}
