/*
 * Serializes a DOM Document to a file or to a UTF-8 string through one lazily built Transformer
 * that XmlTransformerInitializer configures.
 */
@file:JvmName("XmlKt")

package com.jetbrains.toolbox

import java.io.ByteArrayOutputStream
import java.io.File
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import kotlin.text.Charsets

import org.w3c.dom.Document

private val xmlTransformer by lazy(XmlTransformerInitializer::invoke)

/**
 * The use block closes the file stream even if transform throws.
 */
infix fun Document.writeToFile(file: File) =
    file.outputStream().use { xmlTransformer.transform(DOMSource(this), StreamResult(it)) }

fun Document.writeToString() =
    ByteArrayOutputStream().let {
        xmlTransformer.transform(DOMSource(this), StreamResult(it))
        it.toString(Charsets.UTF_8)
    }
