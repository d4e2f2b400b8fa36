/*
 * Keeps the current gettext I18n in a volatile variable, which setupLocale replaces and i18n and
 * getI18n read. tra adds named placeholders on top of tr. When the requested language has no
 * bundle, an empty ListResourceBundle takes its place.
 */
package com.jetbrains.toolbox.i18n

import java.util.ListResourceBundle
import java.util.Locale
import java.util.MissingResourceException
import java.util.ResourceBundle
import org.tinylog.kotlin.Logger
import org.xnap.commons.i18n.I18n

// The program's translations: gettext message bundles com.jetbrains.toolbox.i18n.Messages_<locale> (compiled by
// msgfmt into classes, with their plural rule), read through gettext-commons. The texts in the code are the
// English ones and the keys: a locale without a bundle shows them as they are.

private const val BUNDLE_BASE_NAME = "com.jetbrains.toolbox.i18n.Messages"

/** No translations: every text stands for itself, in [locale]. */
private class UntranslatedBundle(private val bundleLocale: Locale) : ListResourceBundle() {
  /**
   * With an empty table, every key lookup misses.
   */
  override fun getContents(): Array<Array<Any>> = emptyArray()

  /**
   * Reports the requested locale, because a bundle built directly would otherwise report none.
   */
  override fun getLocale(): Locale = bundleLocale
}

/**
 * Volatile, so a locale set on one thread is seen by readers on other threads.
 */
@Volatile
private var current: I18n = I18n(UntranslatedBundle(Locale.ENGLISH))

/** The translations for the language that is set up now. */
val i18n: I18n
  /**
   * The JvmName keeps this getter from clashing on the JVM with getI18n below.
   */
  @JvmName("currentI18n") get() = current

/** [i18n], for the callers that ask for it through a getter. */
fun getI18n(): I18n = i18n

/** Translates the texts from now on into [locale]'s language, or leaves them in English when there is no bundle for it. */
fun setupLocale(locale: Locale) {
  // The no-fallback control loads only class bundles and does not fall back to the JVM's default
  // locale. A missing language therefore ends in English rather than in the machine's language.
  val bundle = try {
    ResourceBundle.getBundle(
      BUNDLE_BASE_NAME,
      locale,
      UntranslatedBundle::class.java.classLoader,
      ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_CLASS),
    )
  } catch (e: MissingResourceException) {
    Logger.info { "No translations for $locale, texts stay in English" }
    UntranslatedBundle(locale)
  }
  // Callers that kept a reference to the old I18n go on translating with it.
  current = I18n(bundle)
}

/**
 * Translates [text] and puts each argument's value in place of its name written in braces, as in
 * `tra("{name} is installed", "name" to product)`.
 */
fun I18n.tra(text: String, vararg arguments: Pair<String, Any?>): String =
  arguments.fold(tr(text)) { translated, (name, value) -> translated.replace("{$name}", value.toString()) }
