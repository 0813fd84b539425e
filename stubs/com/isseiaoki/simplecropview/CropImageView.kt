// Stand-in replacement for the unserved SimpleCropView library (CropImageView), written from its
// callers (ThemesActivity): an ImageView that loads a content or android.resource Uri, shows a crop
// frame of a fixed ratio the user can move (drag inside) or resize (drag a corner), rotates the image
// and returns the pixels inside the frame.
package com.isseiaoki.simplecropview

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.res.ResourcesCompat
import com.isseiaoki.simplecropview.callback.LoadCallback
import kotlin.math.max
import kotlin.math.min

class CropImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    /**
     * This stub has only the 9:16 mode, while SimpleCropView's CropMode also offers other fixed
     * ratios plus square, free, fit-image, custom and circle modes. The ratioX and ratioY fields
     * belong to this stub, and resetFrame and resizeFrame take the frame shape from them.
     */
    enum class CropMode(val ratioX: Float, val ratioY: Float) { RATIO_9_16(9f, 16f) }

    /**
     * Only SHOW_ALWAYS exists here, while the library also has SHOW_ON_TOUCH and NOT_SHOW. Until a
     * mode is set, the field here stays null and onDraw draws no guides or handles.
     */
    enum class ShowMode { SHOW_ALWAYS }

    /**
     * Only a quarter turn clockwise exists here, while the library also has 180 and 270 degree
     * turns and their negative counterparts. In this stub each turn builds a new bitmap and
     * recentres the frame through setImageBitmap.
     */
    enum class RotateDegrees(val value: Int) { ROTATE_90D(90) }

    private var source: Bitmap? = null
    private var cropMode = CropMode.RATIO_9_16
    private var cropEnabled = true
    private var initialFrameScale = 1f
    private var handleShowMode: ShowMode? = null
    private var guideShowMode: ShowMode? = null

    /** The crop frame in the source bitmap's pixels. */
    private val frame = RectF()

    private val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 4f; color = 0xFFFFFFFF.toInt() }
    private val guidePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 1f; color = 0xAAFFFFFF.toInt() }
    private val overlayPaint = Paint().apply { color = 0xAA000000.toInt() }
    private val handlePaint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        scaleType = ScaleType.FIT_CENTER
    }

    fun loadAsync(sourceUri: Uri?, callback: LoadCallback?) {
        val main = Handler(Looper.getMainLooper())
        Thread {
            try {
                val bitmap = decode(sourceUri ?: throw IllegalArgumentException("No image Uri"))
                main.post {
                    setImageBitmap(bitmap)
                    callback?.onSuccess()
                }
            } catch (e: Throwable) {
                main.post { callback?.onError(e) }
            }
        }.start()
    }

    private fun decode(uri: Uri): Bitmap {
        if (uri.scheme == ContentResolver.SCHEME_ANDROID_RESOURCE) {
            val packageName = uri.authority ?: context.packageName
            val res = if (packageName == context.packageName) context.resources
            else context.packageManager.getResourcesForApplication(packageName)
            val segments = uri.pathSegments
            val id = if (segments.size == 1) segments[0].toInt()
            else res.getIdentifier(segments[1], segments[0], packageName)
            val drawable = ResourcesCompat.getDrawable(res, id, null)
                ?: throw IllegalArgumentException("No drawable for $uri")
            if (drawable is BitmapDrawable) return drawable.bitmap
            val w = if (drawable.intrinsicWidth > 0) drawable.intrinsicWidth else max(width, 1)
            val h = if (drawable.intrinsicHeight > 0) drawable.intrinsicHeight else max(height, 1)
            val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            drawable.setBounds(0, 0, w, h)
            drawable.draw(Canvas(bitmap))
            return bitmap
        }
        // Large photos are read at a reduced size so the longer side stays at most MAX_SIDE pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        return context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
            ?: throw IllegalArgumentException("Cannot decode $uri")
    }

    override fun setImageBitmap(bm: Bitmap?) {
        source = bm
        resetFrame()
        super.setImageBitmap(bm)
    }

    fun setCropEnabled(enabled: Boolean) {
        cropEnabled = enabled
        invalidate()
    }

    fun setCropMode(mode: CropMode) {
        cropMode = mode
        resetFrame()
    }

    fun setInitialFrameScale(scale: Float) {
        initialFrameScale = scale.coerceIn(0.01f, 1f)
        resetFrame()
    }

    fun setHandleShowMode(mode: ShowMode) {
        handleShowMode = mode
        invalidate()
    }

    fun setGuideShowMode(mode: ShowMode) {
        guideShowMode = mode
        invalidate()
    }

    fun setFrameColor(color: Int) {
        framePaint.color = color
        handlePaint.color = color
        invalidate()
    }

    fun setOverlayColor(color: Int) {
        overlayPaint.color = color
        invalidate()
    }

    fun rotateImage(degrees: RotateDegrees) {
        val bm = source ?: return
        val matrix = Matrix().apply { postRotate(degrees.value.toFloat()) }
        setImageBitmap(Bitmap.createBitmap(bm, 0, 0, bm.width, bm.height, matrix, true))
    }

    /** The pixels of the current (rotated) image inside the crop frame, or null with no image. */
    val croppedBitmap: Bitmap?
        get() {
            val bm = source ?: return null
            val left = frame.left.toInt().coerceIn(0, bm.width - 1)
            val top = frame.top.toInt().coerceIn(0, bm.height - 1)
            val width = frame.width().toInt().coerceIn(1, bm.width - left)
            val height = frame.height().toInt().coerceIn(1, bm.height - top)
            return Bitmap.createBitmap(bm, left, top, width, height)
        }

    /** The largest frame of the crop ratio that fits the image, scaled by the initial scale, centred. */
    private fun resetFrame() {
        val bm = source
        if (bm == null) {
            frame.setEmpty()
        } else {
            val ratio = cropMode.ratioX / cropMode.ratioY
            var w = bm.width.toFloat()
            var h = w / ratio
            if (h > bm.height) {
                h = bm.height.toFloat()
                w = h * ratio
            }
            w *= initialFrameScale
            h *= initialFrameScale
            frame.set((bm.width - w) / 2f, (bm.height - h) / 2f, (bm.width + w) / 2f, (bm.height + h) / 2f)
        }
        invalidate()
    }

    /** Maps from the bitmap's pixels to the view, as ImageView draws it. */
    private fun toViewMatrix() = Matrix(imageMatrix).apply { postTranslate(paddingLeft.toFloat(), paddingTop.toFloat()) }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!cropEnabled || source == null || frame.isEmpty) return
        val rect = RectF().also { toViewMatrix().mapRect(it, frame) }
        val image = RectF(0f, 0f, source!!.width.toFloat(), source!!.height.toFloat()).also { toViewMatrix().mapRect(it) }
        val outside = Path().apply {
            fillType = Path.FillType.EVEN_ODD
            addRect(image, Path.Direction.CW)
            addRect(rect, Path.Direction.CW)
        }
        canvas.drawPath(outside, overlayPaint)
        if (guideShowMode == ShowMode.SHOW_ALWAYS) {
            for (i in 1..2) {
                val x = rect.left + rect.width() * i / 3f
                val y = rect.top + rect.height() * i / 3f
                canvas.drawLine(x, rect.top, x, rect.bottom, guidePaint)
                canvas.drawLine(rect.left, y, rect.right, y, guidePaint)
            }
        }
        canvas.drawRect(rect, framePaint)
        if (handleShowMode == ShowMode.SHOW_ALWAYS) {
            val r = HANDLE_DP * resources.displayMetrics.density / 2f
            for (x in floatArrayOf(rect.left, rect.right)) for (y in floatArrayOf(rect.top, rect.bottom)) {
                canvas.drawCircle(x, y, r, handlePaint)
            }
        }
    }

    private var dragCorner = -1 // 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right, 4 move, -1 none
    private var lastX = 0f
    private var lastY = 0f

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val bm = source
        if (!cropEnabled || bm == null || frame.isEmpty) return super.onTouchEvent(event)
        val inverse = Matrix().also { toViewMatrix().invert(it) }
        val point = floatArrayOf(event.x, event.y).also { inverse.mapPoints(it) }
        val x = point[0]
        val y = point[1]
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val touch = HANDLE_DP * 2 * resources.displayMetrics.density / max(1e-3f, scaleToView())
                val corners = arrayOf(floatArrayOf(frame.left, frame.top), floatArrayOf(frame.right, frame.top),
                    floatArrayOf(frame.left, frame.bottom), floatArrayOf(frame.right, frame.bottom))
                dragCorner = corners.indexOfFirst { Math.abs(it[0] - x) <= touch && Math.abs(it[1] - y) <= touch }
                if (dragCorner < 0 && frame.contains(x, y)) dragCorner = 4
                lastX = x
                lastY = y
                parent?.requestDisallowInterceptTouchEvent(dragCorner >= 0)
                return dragCorner >= 0
            }
            MotionEvent.ACTION_MOVE -> {
                if (dragCorner == 4) moveFrame(x - lastX, y - lastY, bm)
                else if (dragCorner >= 0) resizeFrame(x, y, bm)
                lastX = x
                lastY = y
                invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> dragCorner = -1
        }
        return true
    }

    private fun scaleToView(): Float {
        val values = FloatArray(9).also { imageMatrix.getValues(it) }
        return values[Matrix.MSCALE_X]
    }

    private fun moveFrame(dx: Float, dy: Float, bm: Bitmap) {
        val moveX = dx.coerceIn(-frame.left, bm.width - frame.right)
        val moveY = dy.coerceIn(-frame.top, bm.height - frame.bottom)
        frame.offset(moveX, moveY)
    }

    /** Moves the dragged corner while the opposite one stays put, keeping the ratio and the image bounds. */
    private fun resizeFrame(x: Float, y: Float, bm: Bitmap) {
        val ratio = cropMode.ratioX / cropMode.ratioY
        val fixedX = if (dragCorner == 0 || dragCorner == 2) frame.right else frame.left
        val fixedY = if (dragCorner == 0 || dragCorner == 1) frame.bottom else frame.top
        val maxW = if (dragCorner == 0 || dragCorner == 2) fixedX else bm.width - fixedX
        val maxH = if (dragCorner == 0 || dragCorner == 1) fixedY else bm.height - fixedY
        val minW = min(bm.width, bm.height) * MIN_FRAME
        var w = max(Math.abs(x - fixedX), Math.abs(y - fixedY) * ratio)
        w = min(min(w, maxW), maxH * ratio).coerceAtLeast(min(minW, min(maxW, maxH * ratio)))
        val h = w / ratio
        val left = if (dragCorner == 0 || dragCorner == 2) fixedX - w else fixedX
        val top = if (dragCorner == 0 || dragCorner == 1) fixedY - h else fixedY
        frame.set(left, top, left + w, top + h)
    }

    private companion object {
        const val MAX_SIDE = 2048
        const val HANDLE_DP = 14f
        const val MIN_FRAME = 0.1f
    }
}
