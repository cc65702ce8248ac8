/*
 * Exposes two asynchronous functions to JavaScript through Expo Modules. "detecter" returns the
 * faces found in an image, with boxes normalised to the decoded bitmap, head angles and
 * classification probabilities. "empreinte" takes the largest face, maps its five landmarks onto a
 * 112x112 template with a least-squares similarity, and runs an ONNX model to get a unit-length
 * embedding. Both functions resolve the URI to a file path with chemin, decode a downsampled,
 * EXIF-rotated bitmap with chargerReduite, and then pass it to an ML Kit detector whose callbacks
 * settle the promise. The ONNX session is created once on first use and shared by all later calls.
 */
package app.bralemex.detectionvisage

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.google.mlkit.vision.face.FaceLandmark
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.nio.FloatBuffer

// Pont Expo Modules vers ML Kit Face Detection.
// Donne les cadres englobants normalisés, les angles de la tête
// et les probabilités de sourire et d'yeux ouverts.
class DetectionVisageModule : Module() {

    /**
     * Used only by "detecter": fast mode with eye and smile classification and no landmarks,
     * ignoring faces narrower than 15% of the image width.
     */
    private val detecteur by lazy {
        FaceDetection.getClient(
            FaceDetectorOptions.Builder()
                .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
                .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
                .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_NONE)
                .setMinFaceSize(0.15f)
                .build()
        )
    }

    // Réglages précis avec repères, pour l'empreinte
    private val detecteurPrecis by lazy {
        // Used only by "empreinte": classification is off here, so only the box, head angles and
        // the landmarks read by reperes are relied on.
        FaceDetection.getClient(
            FaceDetectorOptions.Builder()
                .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
                .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
                .setMinFaceSize(0.10f)
                .build()
        )
    }

    // Empreinte faciale hors-ligne (SFace, ONNX Runtime)

    private val environnement by lazy { OrtEnvironment.getEnvironment() }

    // Positions de référence des cinq repères dans l'image 112x112
    private val modele = floatArrayOf(
        38.2946f, 51.6963f, 73.5318f, 51.5014f, 56.0252f,
        71.7366f, 41.5493f, 92.3655f, 70.7299f, 92.2041f
    )

    /**
     * Null until the first embedding is computed, then reused; it is read and written only inside
     * the synchronized sessionSFace.
     */
    private var session: OrtSession? = null

    /**
     * Synchronized so that two embedding threads running at once cannot both load the model; a
     * missing React context or an unreadable asset throws, and the caller turns that into an
     * ERR_EMPREINTE rejection.
     */
    @Synchronized private fun sessionSFace(): OrtSession {
        val actuelle = session
        if (actuelle != null) return actuelle
        val ctx = appContext.reactContext ?: throw IllegalStateException("Contexte indisponible")
        val octets = ctx.assets.open("sface_int8.onnx").use { it.readBytes() }
        val creee = environnement.createSession(octets, OrtSession.SessionOptions())
        session = creee
        return creee
    }

    override fun definition() = ModuleDefinition {

        Name("DetectionVisage")

        // Decodes with a target side of 640 pixels, which is enough for boxes and angles.
        AsyncFunction("detecter") { uri: String, promise: Promise ->
            try {
                val chemin = chemin(uri)
                // The finally block deletes the cache copy even when decoding throws, and the
                // condition matches only the copy chemin makes for content URIs; a null bitmap
                // then rejects with ERR_IMAGE and returns early.
                val image = try { chargerReduite(chemin, 640) } finally {
                    if (chemin != uri && uri.startsWith("content://")) File(chemin).delete()
                } ?: run {
                    promise.reject("ERR_IMAGE", "Image illisible", null)
                    return@AsyncFunction
                }
                // These are the dimensions of the decoded, rotated bitmap, not of the file, so a
                // box whose left edge is at 160 in a 640-wide bitmap gives x = 0.25.
                val largeur = image.width.toDouble()
                val hauteur = image.height.toDouble()
                // Rotation 0 because chargerReduite has already applied the EXIF orientation to
                // the pixels.
                val entree = InputImage.fromBitmap(image, 0)

                // The listeners run after process returns, so the bitmap is recycled inside them
                // rather than after this call.
                detecteur.process(entree)
                    .addOnSuccessListener { visages ->
                        val resultat = visages.map { v ->
                            mapOf(
                                "x" to v.boundingBox.left / largeur,
                                "y" to v.boundingBox.top / hauteur,
                                "largeur" to v.boundingBox.width() / largeur,
                                "hauteur" to v.boundingBox.height() / hauteur,
                                "lacet" to v.headEulerAngleY.toDouble(),
                                "roulis" to v.headEulerAngleZ.toDouble(),
                                "tangage" to v.headEulerAngleX.toDouble(),
                                "sourire" to (v.smilingProbability?.toDouble() ?: -1.0),
                                "oeilGauche" to (v.leftEyeOpenProbability?.toDouble() ?: -1.0),
                                "oeilDroit" to (v.rightEyeOpenProbability?.toDouble() ?: -1.0)
                            )
                        }
                        // Safe to recycle here because the mapping above reads only Face fields,
                        // not pixels.
                        image.recycle()
                        promise.resolve(mapOf("visages" to resultat, "largeur" to largeur, "hauteur" to hauteur))
                    }
                    .addOnFailureListener { e ->
                        image.recycle()
                        promise.reject("ERR_DETECTION", e.message ?: "Détection impossible", e)
                    }
            } catch (e: Exception) {
                // Catches failures raised before the detector starts, such as an I/O error while
                // chemin copies a content URI.
                promise.reject("ERR_DETECTION", e.message ?: "Détection impossible", e)
            }
        }

        // Empreinte faciale

        // Détecte le visage, aligne (similitude), calcule l'empreinte
        AsyncFunction("empreinte") { uri: String, promise: Promise ->
            try {
                val chemin = chemin(uri)
                // Decodes at up to 1280 pixels so that the landmarks are placed more precisely
                // than in "detecter".
                val image = try { chargerReduite(chemin, 1280) } finally {
                    if (chemin != uri && uri.startsWith("content://")) File(chemin).delete()
                } ?: run {
                    promise.reject("ERR_IMAGE", "Image illisible", null)
                    return@AsyncFunction
                }
                val entree = InputImage.fromBitmap(image, 0)

                detecteurPrecis.process(entree)
                    .addOnSuccessListener { visages ->
                        if (visages.isEmpty()) {
                            image.recycle()
                            promise.reject("AUCUN_VISAGE", "Aucun visage sur la photo", null)
                            return@addOnSuccessListener
                        }
                        // Visage principal: le plus grand
                        val visage = visages.maxBy { it.boundingBox.width() * it.boundingBox.height() }
                        val points = reperes(visage)
                        if (points == null) {
                            image.recycle()
                            promise.reject("REPERES", "Visage pas assez visible", null)
                            return@addOnSuccessListener
                        }
                        // Face width as a fraction of the decoded bitmap width, returned so the
                        // caller can judge how large the face appears.
                        val largeurNorm = visage.boundingBox.width().toDouble() / image.width
                        val lacet = visage.headEulerAngleY.toDouble()
                        val nbVisages = visages.size

                        // Alignement + empreinte
                        Thread {
                            try {
                                // Alignment and inference run on a new thread because ML Kit task
                                // listeners run on the main thread by default.
                                val aligne = aligner(image, points)
                                // The source bitmap is no longer needed once the 112x112 copy
                                // exists.
                                image.recycle()
                                val vecteur = calculerEmpreinte(aligne)
                                aligne.recycle()
                                promise.resolve(
                                    mapOf(
                                        "empreinte" to vecteur.map { it.toDouble() },
                                        "nbVisages" to nbVisages,
                                        "largeur" to largeurNorm,
                                        "lacet" to lacet
                                    )
                                )
                            } catch (e: Exception) {
                                promise.reject("ERR_EMPREINTE", e.message ?: "Calcul impossible", e)
                            }
                        }.start()
                    }
                    .addOnFailureListener { e ->
                        image.recycle()
                        promise.reject("ERR_DETECTION", e.message ?: "Détection impossible", e)
                    }
            } catch (e: Exception) {
                promise.reject("ERR_EMPREINTE", e.message ?: "Calcul impossible", e)
            }
        }
    }

    private fun chemin(uri: String): String {
        // A file URI is reduced to its path, and the URI string itself is the fallback if parsing
        // yields no path.
        if (uri.startsWith("file://")) return Uri.parse(uri).path ?: uri
        if (uri.startsWith("content://")) {
            val ctx = appContext.reactContext ?: return uri
            // decodeFile and ExifInterface need a real path, so the content is copied into the
            // cache, and deleted once decoded. If the stream is null, the path points to a file that
            // does not exist, and chargerReduite then returns null.
            val copie = File(ctx.cacheDir, "visage-${System.currentTimeMillis()}.jpg")
            ctx.contentResolver.openInputStream(Uri.parse(uri))?.use { entree ->
                copie.outputStream().use { entree.copyTo(it) }
            }
            // The path is returned even if the stream was null; see the comment above.
            return copie.absolutePath
        }
        // Any other string is treated as a plain file path.
        return uri
    }

    // Garde les cinq repères utiles, les yeux et la bouche triés (gauche, droite).
    // Peut être nul si un repère est absent
    private fun reperes(v: Face): FloatArray? {
        // Each of the five landmarks is required; a single missing one returns null and leads to
        // the REPERES rejection.
        val ol = v.getLandmark(FaceLandmark.LEFT_EYE)?.position ?: return null
        val od = v.getLandmark(FaceLandmark.RIGHT_EYE)?.position ?: return null
        val nez = v.getLandmark(FaceLandmark.NOSE_BASE)?.position ?: return null
        val bmg = v.getLandmark(FaceLandmark.MOUTH_LEFT)?.position ?: return null
        val bmd = v.getLandmark(FaceLandmark.MOUTH_RIGHT)?.position ?: return null
        // The points are sorted by x so that the leftmost eye and mouth corner come first whatever
        // ML Kit labels them, matching the template order, where the first eye is at x 38.29 and
        // the second at 73.53.
        val (oeilG, oeilD) = if (ol.x <= od.x) ol to od else od to ol
        val (bouG, bouD) = if (bmg.x <= bmd.x) bmg to bmd else bmd to bmg
        return floatArrayOf(
            oeilG.x, oeilG.y, oeilD.x, oeilD.y, nez.x, nez.y,
            bouG.x, bouG.y, bouD.x, bouD.y
        )
    }

    // Transforme le visage par similitude (moindres carrés, non réfléchi)
    // vers l'image 112x112 attendue par le modèle
    private fun aligner(source: Bitmap, p: FloatArray): Bitmap {
        // The five landmark coordinates and the five template coordinates are summed to get the
        // two centroids.
        var sx = 0.0; var sy = 0.0; var ux = 0.0; var uy = 0.0
        for (i in 0 until 5) {
            sx += p[2 * i]; sy += p[2 * i + 1]
            ux += modele[2 * i]; uy += modele[2 * i + 1]
        }
        val nf = 5.0
        val mux = sx / nf; val muy = sy / nf
        val mvx = ux / nf; val mvy = uy / nf
        // With the points centred, var2 is the spread of the landmarks, sxy the sum of dot
        // products and cov the sum of 2D cross products between landmark and template offsets.
        var var2 = 0.0; var cov = 0.0; var sxy = 0.0
        for (i in 0 until 5) {
            val xu = p[2 * i] - mux; val yu = p[2 * i + 1] - muy
            val xv = modele[2 * i] - mvx; val yv = modele[2 * i + 1] - mvy
            var2 += xu * xu + yu * yu
            cov += xu * yv - yu * xv
            sxy += xu * xv + yu * yv
        }
        // Least-squares values for scale times cos and sin. If the landmarks are exactly twice the
        // template plus (10, 20), then sxy is twice var2 over four, so a = 0.5 and b = 0.
        val a = sxy / var2        // a = s·cos
        val b = cov / var2        // b = s·sin
        // The translation sends the landmark centroid onto the template centroid; in the example
        // above, tx = mvx - 0.5 * (2 * mvx + 10) = -5.
        val tx = mvx - (a * mux - b * muy)
        val ty = mvy - (b * mux + a * muy)

        // Row-major [a, -b, tx; b, a, ty; 0, 0, 1] is a rotation with uniform scale and no
        // mirroring, mapping source pixels into the template frame.
        val matrice = Matrix().apply {
            setValues(
                floatArrayOf(
                    a.toFloat(), (-b).toFloat(), tx.toFloat(),
                    b.toFloat(), a.toFloat(), ty.toFloat(),
                    0f, 0f, 1f
                )
            )
        }
        // Output pixels with no source pixel mapped onto them stay fully transparent; bitmap
        // filtering smooths the downscale.
        val sortie = Bitmap.createBitmap(112, 112, Bitmap.Config.ARGB_8888)
        Canvas(sortie).drawBitmap(source, matrice, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
        return sortie
    }

    // Inférence SFace
    private fun calculerEmpreinte(visage: Bitmap): FloatArray {
        // Pixels are read row by row from the 112x112 aligned bitmap.
        val pixels = IntArray(112 * 112)
        visage.getPixels(pixels, 0, 112, 0, 0, 112, 112)
        val taille = 112 * 112
        val tenseur = FloatArray(3 * taille)
        // Converts interleaved ARGB to planar channel-first order R, G, B with raw 0-255 values;
        // alpha is dropped.
        for (i in 0 until taille) {
            val p = pixels[i]
            tenseur[i] = ((p shr 16) and 0xFF).toFloat()                       // R
            tenseur[taille + i] = ((p shr 8) and 0xFF).toFloat()               // V
            tenseur[2 * taille + i] = (p and 0xFF).toFloat()                   // B
        }

        val s = sessionSFace()
        // The shape [1, 3, 112, 112] matches the 3 * 12544 floats in the buffer; use closes both
        // the input tensor and the result.
        OnnxTensor.createTensor(environnement, FloatBuffer.wrap(tenseur), longArrayOf(1, 3, 112, 112)).use { entree ->
            s.run(mapOf(s.inputNames.first() to entree)).use { sortie ->
                @Suppress("UNCHECKED_CAST")
                val valeurs = (sortie[0].value as Array<FloatArray>)[0]
                // L2 normalisation, so [3, 4] becomes [0.6, 0.8] and the dot product of two
                // embeddings is their cosine similarity; the 1e-6 floor avoids dividing by zero on
                // an all-zero output.
                var norme = 0.0
                for (v in valeurs) norme += v * v
                val n = Math.sqrt(norme).toFloat().coerceAtLeast(1e-6f)
                return FloatArray(valeurs.size) { valeurs[it] / n }
            }
        }
    }

    // Décode l'image à une résolution proche du point de travail puis
    // respecte l'orientation exif
    private fun chargerReduite(chemin: String, coteMax: Int): Bitmap? {
        val fichier = File(chemin)
        if (!fichier.exists()) return null
        // The first pass reads only the dimensions; a zero or negative size means the file is not
        // a decodable image.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(chemin, options)
        if (options.outWidth <= 0 || options.outHeight <= 0) return null

        // The factor doubles while halving once more still leaves the long side at or above
        // coteMax; for 4000 px and 640, 2000 and 1000 pass and 500 fails, so the factor is 4 and
        // the result is about 1000 px.
        var echantillonnage = 1
        while (Math.max(options.outWidth, options.outHeight) / (echantillonnage * 2) >= coteMax) {
            echantillonnage *= 2
        }
        val decodage = BitmapFactory.Options().apply {
            inSampleSize = echantillonnage
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val brute = BitmapFactory.decodeFile(chemin, decodage) ?: return null

        // Only the three pure rotations are applied; mirrored orientations fall through to 0.
        val orientation = ExifInterface(chemin).getAttributeInt(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_NORMAL
        )
        val angle = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
        if (angle == 0f) return brute
        val matrice = Matrix().apply { postRotate(angle) }
        val tournee = Bitmap.createBitmap(brute, 0, 0, brute.width, brute.height, matrice, true)
        // createBitmap can return the same instance, so brute is recycled only when a new bitmap
        // was made.
        if (tournee != brute) brute.recycle()
        return tournee
    }
}
