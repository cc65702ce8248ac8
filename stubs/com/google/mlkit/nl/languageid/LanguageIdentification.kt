// Stand-in for ML Kit's language identification (not served): optimaize language-detector with its
// built-in short-text profiles. Its probabilities are shared among languages, so gibberish still gets
// a likely one: the confidence is that probability times the share of the text's trigrams that the
// language's profile knows. The most likely language at or over the threshold, else "und".
package com.google.mlkit.nl.languageid

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.optimaize.langdetect.LanguageDetectorBuilder
import com.optimaize.langdetect.ngram.NgramExtractors
import com.optimaize.langdetect.profiles.BuiltInLanguages
import com.optimaize.langdetect.profiles.LanguageProfileReader
import com.optimaize.langdetect.text.CommonTextObjectFactories
import java.util.concurrent.Executors

class LanguageIdentificationOptions private constructor(val seuil: Float) {
  class Builder {
    private var seuil = 0.5f

    fun setConfidenceThreshold(seuil: Float) = apply { this.seuil = seuil }
    fun build() = LanguageIdentificationOptions(seuil)
  }
}

object LanguageIdentification {
  @JvmStatic fun getClient(options: LanguageIdentificationOptions) = LanguageIdentifier(options)
}

class LanguageIdentifier(private val options: LanguageIdentificationOptions) : java.io.Closeable {
  @Volatile private var ferme = false

  override fun close() { ferme = true }

  fun identifyLanguage(texte: String): Task<String> = Tasks.call(executeur) {
    check(!ferme) { "Identifieur fermé" }
    val objet = textes.forText(texte)
    val trigrammes = NgramExtractors.standard().extractGrams(objet).filter { it.length == 3 }
    detecteur.getProbabilities(objet).firstOrNull { langue ->
      val profil = profils.first { it.locale == langue.locale }
      langue.probability * trigrammes.count { profil.getFrequency(it) > 0 } / trigrammes.size >= options.seuil
    }?.locale?.language ?: "und"
  }

  companion object {
    private val executeur = Executors.newSingleThreadExecutor()
    private val textes = CommonTextObjectFactories.forDetectingShortCleanText()
    private val profils by lazy { LanguageProfileReader().read("languages.shorttext", BuiltInLanguages.getShortTextLanguages()) }
    private val detecteur by lazy { LanguageDetectorBuilder.create(NgramExtractors.standard()).withProfiles(profils).build() }
  }
}
