/*
 * Shows a feedback dialog that takes required text and an optional picked image, then posts both
 * to the server on a background thread. show() builds the views and wires the buttons, and the
 * caller passes the image picker's result back through onImagePicked. onSubmit validates the text,
 * shrinks the image with compressImage, then runs postFeedback on a worker thread. The result
 * returns to the UI thread, which closes the dialog and shows a toast. The sending flag and the
 * dialog reference are shared between submit and that completion callback.
 */
package com.quabeto.walkietalkie.ui

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AlertDialog
import com.quabeto.walkietalkie.BuildConfig
import com.quabeto.walkietalkie.R
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlin.math.max

/**
 * Диалог «Отзыв или предложение». Текст + опциональный
 * скрин, отправка на сервер через multipart POST на `…/api/v1/feedback`.
 */
class FeedbackDialog(
    private val context: Context,
    private val imagePicker: ActivityResultLauncher<String>,
    private val onDismiss: () -> Unit,
) {
    /**
     * Null until show() runs; submit and completion use it to relabel the positive button and to
     * dismiss.
     */
    private var dialog: AlertDialog? = null
    /**
     * Changed only by setImage and read once by compressImage at submit time.
     */
    private var imageUri: Uri? = null
    /**
     * Set before the worker starts and cleared on the UI thread after it finishes, so repeated
     * taps on submit send one request.
     */
    private var sending = false

    /**
     * Assigned in show(), so calling onImagePicked before show() throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var textInput: EditText
    private lateinit var attachRow: View
    private lateinit var preview: ImageView

    fun show() {
        val v = LayoutInflater.from(context).inflate(R.layout.dialog_feedback, null)
        textInput = v.findViewById(R.id.feedbackText)
        attachRow = v.findViewById(R.id.feedbackAttachRow)
        preview = v.findViewById(R.id.feedbackPreview)
        val removeBtn = v.findViewById<TextView>(R.id.feedbackRemoveImage)
        val attachBtn = v.findViewById<TextView>(R.id.feedbackAttachLabel)

        // The picked Uri is not received here; the owner of the launcher must forward it to
        // onImagePicked.
        attachBtn.setOnClickListener { imagePicker.launch("image/*") }
        removeBtn.setOnClickListener { setImage(null) }

        dialog = AlertDialog.Builder(context)
            .setTitle(R.string.feedback_title)
            .setView(v)
            .setPositiveButton(R.string.feedback_submit, null)  // клик переопределяется ниже, чтобы диалог не закрывался сам
            .setNegativeButton(R.string.leave_confirm_no, null)
            .create()
        // Runs on every close path, including cancel, the negative button and the close after
        // sending.
        dialog?.setOnDismissListener { onDismiss() }
        dialog?.show()
        // getButton returns the button only after show(). Replacing its listener stops the dialog
        // from closing when the text is empty.
        dialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener { onSubmit() }
    }

    /** Прикрепляет выбранную картинку. */
    fun onImagePicked(uri: Uri) {
        setImage(uri)
    }

    /**
     * Passing null clears the attachment. Exactly one of the attach row and the preview is visible
     * afterwards.
     */
    private fun setImage(uri: Uri?) {
        imageUri = uri
        if (uri == null) {
            preview.setImageDrawable(null)
            preview.visibility = View.GONE
            attachRow.visibility = View.VISIBLE
        } else {
            attachRow.visibility = View.GONE
            preview.visibility = View.VISIBLE
            preview.setImageURI(uri)
        }
    }

    private fun onSubmit() {
        if (sending) return
        // Text made only of whitespace trims to empty and is rejected.
        val txt = textInput.text?.toString()?.trim().orEmpty()
        if (txt.isEmpty()) {
            Toast.makeText(context, context.getString(R.string.feedback_empty), Toast.LENGTH_SHORT).show()
            return
        }
        sending = true
        // Turns off back-press and outside-touch dismissal while the request is in flight.
        dialog?.setCancelable(false)
        textInput.isEnabled = false
        dialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.text = context.getString(R.string.feedback_sending)
        // Сжатие картинки в JPEG
        val imgBytes = compressImage()
        Thread({
            // Any exception, such as a network or timeout error, becomes false and shows the
            // failure toast.
            val ok = runCatching { postFeedback(txt, imgBytes) }.getOrElse { false }
            (context as? Activity)?.runOnUiThread {
                sending = false
                dialog?.dismiss()
                val msgRes = if (ok) R.string.feedback_ok else R.string.feedback_fail
                Toast.makeText(context, context.getString(msgRes), Toast.LENGTH_SHORT).show()
            }
        }, "ptt-feedback").start()
    }

    /** Уменьшает прикреплённую картинку до 1024 px по большей стороне и сжимает в JPEG. */
    private fun compressImage(): ByteArray? {
        val u = imageUri ?: return null
        return runCatching {
            context.contentResolver.openInputStream(u)?.use { input ->
                BitmapFactory.decodeStream(input)
            }?.let { decoded ->
                val target = 1024   // пикселей по большей стороне
                // Example: a 3000x2000 image gives scale 3000/1024 ≈ 2.93 and becomes 1024x682. An
                // 800x600 image keeps scale 1 and is not resized.
                val scale = max(1f, max(decoded.width, decoded.height) / target.toFloat())
                val bmp = if (scale > 1f) {
                    Bitmap.createScaledBitmap(
                        decoded,
                        (decoded.width / scale).toInt(),
                        (decoded.height / scale).toInt(),
                        true,
                    )
                } else decoded
                // The decoded bitmap is freed only when a scaled copy replaced it, and the copy is
                // freed only after compress has used it.
                if (bmp !== decoded) decoded.recycle()
                val out = ByteArrayOutputStream()
                bmp.compress(Bitmap.CompressFormat.JPEG, 80, out)
                if (bmp !== decoded) bmp.recycle()
                out.toByteArray()
            }
        }.getOrNull()
    }

    /** Собирает multipart/form-data вручную — ни одной внешней зависимости. */
    private fun postFeedback(text: String, image: ByteArray?): Boolean {
        val url = URL(AboutActivity.httpBase() + "/api/v1/feedback")
        // The current time in milliseconds, in hex, makes the separator unique per request.
        val boundary = "----PTT" + System.currentTimeMillis().toString(16)
        val conn = url.openConnection() as HttpURLConnection
        return try {
            conn.apply {
                requestMethod = "POST"
                connectTimeout = 15_000
                readTimeout = 20_000
                doOutput = true
                setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            }
            val crlf = "\r\n"
            val delim = "--$boundary$crlf"
            val device = "${Build.MANUFACTURER} ${Build.MODEL} / Android ${Build.VERSION.RELEASE}"
            val lang = Locale.getDefault().language

            // Each part starts with the boundary delimiter and a Content-Disposition header. A
            // blank line comes before the value, and a closing delimiter with a trailing "--" ends
            // the body.
            DataOutputStream(conn.outputStream).use { os ->
                fun field(name: String, value: String) {
                    os.writeBytes(delim)
                    os.writeBytes("Content-Disposition: form-data; name=\"$name\"$crlf$crlf")
                    // Values go out as UTF-8 bytes, while writeBytes keeps only the low byte of
                    // each character in the ASCII header lines.
                    os.write(value.toByteArray(Charsets.UTF_8))
                    os.writeBytes(crlf)
                }
                field("text", text)
                field("lang", lang)
                field("app_ver", BuildConfig.VERSION_NAME)
                field("app_build", BuildConfig.VERSION_CODE.toString())
                field("device", device)
                // An empty byte array is treated like no image, so no file part is written.
                if (image != null && image.isNotEmpty()) {
                    os.writeBytes(delim)
                    os.writeBytes("Content-Disposition: form-data; name=\"image\"; filename=\"shot.jpg\"$crlf")
                    os.writeBytes("Content-Type: image/jpeg$crlf$crlf")
                    os.write(image)
                    os.writeBytes(crlf)
                }
                os.writeBytes("--$boundary--$crlf")
                os.flush()
            }

            val code = conn.responseCode
            // errorStream can be null, which the safe calls below allow for.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            stream?.bufferedReader()?.use { it.readText() }  // тело ответа вычитывается, но не используется
            // Only a 2xx status counts as success.
            code in 200..299
        } finally {
            // Runs even when writing or reading throws, and the exception still reaches
            // runCatching in onSubmit.
            conn.disconnect()
        }
    }
}
