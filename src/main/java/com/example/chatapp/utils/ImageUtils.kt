/*
 * Shrinks picked images to fit upload size limits, with a general limit and a smaller one for
 * avatars. Each public method reads the whole image into memory and keeps data already within the
 * limit unchanged. Anything larger goes through compressImage, which lowers JPEG quality in steps
 * and, if that is not enough, scales the bitmap down once and repeats. Failures return null or the
 * untouched input instead of throwing.
 */
package com.example.chatapp.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import kotlin.math.sqrt

object ImageUtils {

    private const val MAX_FILE_SIZE = 2 * 1024 * 1024
    private const val TARGET_SIZE = 2044723

    private const val AVATAR_MAX_FILE_SIZE = 200 * 1024
    private const val AVATAR_TARGET_SIZE = 200 * 1024

    fun uriToCompressedFile(context: Context, uri: Uri): File? {
        return try {
            val inputStream = context.contentResolver.openInputStream(uri)
            val tempFile = File(context.cacheDir, "temp_upload_${System.currentTimeMillis()}.jpg")

            // A null stream skips this block, so no file is written and the exists check below
            // returns null.
            inputStream?.use { stream ->
                val bytes = stream.readBytes()

                // Small input is copied byte for byte without re-encoding, so the file keeps its
                // source format despite the .jpg name.
                if (bytes.size <= MAX_FILE_SIZE) {
                    FileOutputStream(tempFile).use { it.write(bytes) }
                } else {
                    val compressedBytes = compressImage(bytes, TARGET_SIZE)
                    FileOutputStream(tempFile).use { it.write(compressedBytes) }
                }
            }

            // compressImage can stop above its target, so oversized output is deleted here instead
            // of being returned.
            if (!tempFile.exists() || tempFile.length() > MAX_FILE_SIZE) {
                tempFile.delete()
                return null
            }

            tempFile
        } catch (e: Exception) {
            null
        }
    }

    fun uriToAvatarCompressedFile(context: Context, uri: Uri): File? {
        return try {
            val inputStream = context.contentResolver.openInputStream(uri)
            val tempFile = File(context.cacheDir, "avatar_upload_${System.currentTimeMillis()}.jpg")

            // use returns Unit for a non-null stream, so the elvis returns null only when no
            // stream was opened. No size check follows, so the avatar can still exceed
            // AVATAR_TARGET_SIZE.
            inputStream?.use { stream ->
                val bytes = stream.readBytes()
                val processedBytes = if (bytes.size <= AVATAR_MAX_FILE_SIZE) {
                    bytes
                } else {
                    compressImage(bytes, AVATAR_TARGET_SIZE)
                }
                FileOutputStream(tempFile).use { it.write(processedBytes) }
            } ?: return null

            tempFile
        } catch (e: Exception) {
            null
        }
    }

    fun compressImageFile(file: File): File {
        return try {
            if (file.length() <= MAX_FILE_SIZE) {
                return file
            }

            val bytes = file.readBytes()
            val compressedBytes = compressImage(bytes, TARGET_SIZE)

            val outputFile = File(file.parent, "compressed_${System.currentTimeMillis()}_${file.name}")
            FileOutputStream(outputFile).use { it.write(compressedBytes) }

            // The input is deleted only after the compressed copy is written; any failure returns
            // the original, possibly still oversized, file.
            file.delete()
            outputFile
        } catch (e: Exception) {
            file
        }
    }

    private fun compressImage(bytes: ByteArray, targetSize: Int): ByteArray {
        var bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        if (bitmap == null) {
            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
            // Retry when the full decode gives null, taking every fourth pixel in each direction
            // so the bitmap needs about a sixteenth of the memory.
            options.inSampleSize = 4
            options.inJustDecodeBounds = false
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        }

        if (bitmap == null) {
            throw IllegalArgumentException("Image could not be decoded")
        }

        var quality = 85
        val outputStream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream)
        var resultBytes = outputStream.toByteArray()

        // Quality runs 85, 75 and so on down to 5; at 5 the check quality > 10 fails, so 5 is the
        // lowest tried.
        while (resultBytes.size > targetSize && quality > 10) {
            quality -= 10
            outputStream.reset()
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream)
            resultBytes = outputStream.toByteArray()
        }

        if (resultBytes.size > targetSize) {
            // Byte size roughly follows pixel count, so each side is scaled by the square root of
            // the ratio with a 0.9 margin. For example, a 200 KiB target against 800 KiB gives
            // sqrt(0.25) × 0.9 = 0.45, turning 1000×1000 into 450×450.
            val scaleFactor = sqrt(targetSize.toDouble() / resultBytes.size) * 0.9
            val matrix = Matrix().apply {
                postScale(scaleFactor.toFloat(), scaleFactor.toFloat())
            }
            val scaledBitmap = Bitmap.createBitmap(
                bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true
            )
            bitmap.recycle()
            bitmap = scaledBitmap

            quality = 80
            outputStream.reset()
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream)
            resultBytes = outputStream.toByteArray()

            // This second pass goes from 80 down to 10, and the result is returned even if it is
            // still over target.
            while (resultBytes.size > targetSize && quality > 10) {
                quality -= 10
                outputStream.reset()
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream)
                resultBytes = outputStream.toByteArray()
            }
        }

        bitmap.recycle()
        return resultBytes
    }
}
