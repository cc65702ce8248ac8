/*
 * Exposes ML Kit's on-device language identification and translation to JavaScript as the Expo
 * module "TraductionTelephone". Each async function turns language tags into ML Kit languages,
 * starts a Task, and settles the promise from that Task's success or failure listener. Translators
 * are cached per source and target pair in a map shared by all calls. They are closed with the
 * identifier when the module is destroyed.
 */
package app.bralemex.traductiontelephone

import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.nl.languageid.LanguageIdentification
import com.google.mlkit.nl.languageid.LanguageIdentificationOptions
import com.google.mlkit.nl.languageid.LanguageIdentifier
import com.google.mlkit.nl.translate.TranslateLanguage
import com.google.mlkit.nl.translate.TranslateRemoteModel
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.Translator
import com.google.mlkit.nl.translate.TranslatorOptions
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Passerelle Kotlin entre JavaScript et ML Kit : identifier la langue du texte,
 * gérer les modèles de traduction téléchargés, puis traduire localement.
 */
class TraductionTelephoneModule : Module() {
  // Le client d'identification est créé une seule fois, au premier usage.
  private val identifieur: LanguageIdentifier by lazy {
    // With a 0.5 threshold, candidates below that confidence are dropped, and identifyLanguage
    // then reports "und" rather than a weak guess.
    LanguageIdentification.getClient(
      LanguageIdentificationOptions.Builder()
        .setConfidenceThreshold(0.5f)
        .build()
    )
  }

  private val gestionnaire by lazy { RemoteModelManager.getInstance() }

  // Chaque traducteur correspond à une paire de langues et doit être fermé.
  private val traducteurs = mutableMapOf<String, Translator>()

  /**
   * Returns null when the tag maps to no ML Kit translation language; every caller treats null as
   * "not supported".
   */
  private fun modele(langue: String): TranslateRemoteModel? {
    return TranslateLanguage.fromLanguageTag(langue)?.let {
      TranslateRemoteModel.Builder(it).build()
    }
  }

  override fun definition() = ModuleDefinition {
    Name("TraductionTelephone")

    AsyncFunction("identifier") { texte: String, promise: Promise ->
      identifieur.identifyLanguage(texte)
        .addOnSuccessListener { promise.resolve(it) }
        .addOnFailureListener { erreur ->
          promise.reject("ERR_LANGUE", erreur.message ?: "Langue inconnue", erreur)
        }
    }

    // An unsupported tag resolves false instead of rejecting, so JavaScript sees it the same as a
    // model that is not downloaded.
    AsyncFunction("modeleDisponible") { langue: String, promise: Promise ->
      val cible = modele(langue) ?: return@AsyncFunction promise.resolve(false)
      gestionnaire.isModelDownloaded(cible)
        .addOnSuccessListener { promise.resolve(it) }
        .addOnFailureListener { erreur ->
          promise.reject("ERR_MODELE", erreur.message ?: "Vérification impossible", erreur)
        }
    }

    AsyncFunction("telecharger") { langue: String, seulementWifi: Boolean, promise: Promise ->
      val cible = modele(langue)
      if (cible == null) {
        promise.reject("ERR_LANGUE", "Langue non prise en charge", null)
        return@AsyncFunction
      }

      // When seulementWifi is false, no condition is added, so the download may use any network.
      val conditions = DownloadConditions.Builder().apply {
        if (seulementWifi) requireWifi()
      }.build()

      // The promise resolves true only after the download Task succeeds, not when it starts.
      gestionnaire.download(cible, conditions)
        .addOnSuccessListener { promise.resolve(true) }
        .addOnFailureListener { erreur ->
          promise.reject("ERR_TELECHARGEMENT", erreur.message ?: "Téléchargement impossible", erreur)
        }
    }

    AsyncFunction("traduire") { texte: String, langueSource: String, langueCible: String, promise: Promise ->
      val source = TranslateLanguage.fromLanguageTag(langueSource)
      val cible = TranslateLanguage.fromLanguageTag(langueCible)
      if (source == null || cible == null) {
        promise.reject("ERR_LANGUE", "Langue non prise en charge", null)
        return@AsyncFunction
      }

      // Direction matters: French to English gives "fr>en", and English to French gets its own
      // translator under "en>fr".
      val cle = "$source>$cible"
      // getOrPut builds a client only on the first request for a pair; later calls reuse it until
      // the module is destroyed.
      val traducteur = traducteurs.getOrPut(cle) {
        Translation.getClient(
          TranslatorOptions.Builder()
            .setSourceLanguage(source)
            .setTargetLanguage(cible)
            .build()
        )
      }

      traducteur.translate(texte)
        .addOnSuccessListener { promise.resolve(it) }
        .addOnFailureListener { erreur ->
          promise.reject("ERR_TRADUCTION", erreur.message ?: "Traduction impossible", erreur)
        }
    }

    OnDestroy {
      traducteurs.values.forEach { it.close() }
      // Clearing after closing keeps a closed translator from being reused.
      traducteurs.clear()
      // Because identifieur is lazy, this access creates the client first if "identifier" was
      // never called.
      identifieur.close()
    }
  }
}
