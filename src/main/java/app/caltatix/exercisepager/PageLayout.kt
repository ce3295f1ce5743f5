/*
 * Builds one pager page as a ViewGroup that lays out its three children by hand: a downscaled,
 * blurred copy of the video's frames across the whole page, the TextureView the attached player
 * renders into, and a poster image on top. attach binds a player by moving the page's Surface and
 * a listener from the old player to the new one. The listener relayouts on size changes and hides
 * the poster at the first rendered frame. The surface may appear before or after a player is
 * attached, so whichever side arrives second hands it over. onLayout contains the video in the
 * area above bottomInset, and drawChild fades the video's inner edges into the fill.
 */
package app.caltatix.exercisepager

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RenderEffect
import android.graphics.Shader
import android.graphics.SurfaceTexture
import android.net.Uri
import android.os.Build
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.datasource.DataSourceBitmapLoader
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * One page of the pager, built in code: a blurred copy of the video filling the page, the attached
 * player's video contained in the page's area (above the bottom inset) at the chosen alignment, and
 * the poster over the video until its first frame.
 */
class PageLayout(context: Context) : ViewGroup(context) {
  private val fill = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
  private val video = TextureView(context)
  private val poster = ImageView(context)
  private var player: Player? = null
  /**
   * Exists only between the texture's available and destroyed callbacks; whichever player is
   * attached in that time renders into it.
   */
  private var surface: Surface? = null
  private var videoSize = VideoSize.UNKNOWN
  private var alignment = VideoAlignment.BOTTOM
  private var bottomInset = 0
  private var featherPx = 0
  private var onFirstFrame: () -> Unit = {}
  private var posterUri: String? = null
  /**
   * The pending thumbnail load; the callbacks compare against it so that results of cancelled or
   * replaced loads are dropped.
   */
  private var posterLoad: ListenableFuture<Bitmap>? = null
  // Reused for every frame copied into the fill while the video's size stays the same.
  private var fillFrame: Bitmap? = null
  /**
   * DST_OUT scales the destination's alpha down by the paint's alpha, so opaque paint clears the
   * video's pixels and transparent paint leaves them.
   */
  private val featherPaint = Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT) }

  private val playerListener = object : Player.Listener {
    override fun onVideoSizeChanged(size: VideoSize) {
      videoSize = size
      // The contained rectangle depends on the aspect, so a new size needs a new layout.
      requestLayout()
    }

    override fun onRenderedFirstFrame() {
      // INVISIBLE keeps the poster laid out; it stays hidden until coverWithPoster shows it again.
      poster.visibility = INVISIBLE
      onFirstFrame()
    }
  }

  init {
    setBackgroundColor(Color.BLACK)
    // Children draw in the order they are added, so the fill is at the bottom, then the video,
    // then the poster on top.
    addView(fill)
    addView(video)
    addView(poster)
    // RenderEffect exists from API 31; below that the fill shows the downscaled frames without
    // blur.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      fill.setRenderEffect(RenderEffect.createBlurEffect(BLUR_RADIUS, BLUR_RADIUS, Shader.TileMode.CLAMP))
    }
    video.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
      override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
        // A player attached before the texture existed gets the surface here.
        surface = Surface(texture).also { player?.setVideoSurface(it) }
      }

      override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) = Unit

      // The player lets go of the surface before it is released; returning true lets the
      // TextureView free the texture itself.
      override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
        surface?.let {
          player?.clearVideoSurface(it)
          it.release()
        }
        surface = null
        return true
      }

      // Each new frame is copied, scaled down, into the fill's bitmap; blur and upscaling soften it.
      override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {
        // No copying happens while the fill is hidden or before the video has a size.
        if (fill.visibility != VISIBLE || video.width == 0 || video.height == 0) return
        // Example: a 1080x608 video view gives a 67x38 bitmap; max(1, ...) keeps a view narrower
        // than 16 px from asking for a zero size.
        val width = max(1, video.width / FILL_SCALE)
        val height = max(1, video.height / FILL_SCALE)
        // The bitmap is reused while the size holds; a new size allocates a bitmap and hands it to
        // the fill once.
        val frame = fillFrame?.takeIf { it.width == width && it.height == height }
            ?: Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also {
              fillFrame = it
              fill.setImageBitmap(it)
            }
        video.getBitmap(frame)
        // The bitmap changed in place, so the fill has to be told to redraw.
        fill.invalidate()
      }
    }
  }

  // Shows this player's video here; the player shown before, if any, loses this page's surface.
  fun attach(next: Player?) {
    // Attaching the same player again changes nothing, so its listener is not added twice.
    if (next === player) return
    player?.let { old ->
      old.removeListener(playerListener)
      // The previous player stops drawing into this page.
      surface?.let(old::clearVideoSurface)
    }
    player = next
    // Read from the player now, so a player that already knows its size is laid out without
    // waiting for a size callback.
    videoSize = next?.videoSize ?: VideoSize.UNKNOWN
    next?.addListener(playerListener)
    surface?.let { next?.setVideoSurface(it) }
    requestLayout()
  }

  fun detach() = attach(null)

  fun setOnFirstFrame(callback: () -> Unit) {
    onFirstFrame = callback
  }

  // Loads the thumbnail in the background; it shows over the video until the first frame.
  fun setPoster(uri: String?, headers: Map<String, String>) {
    if (uri == posterUri) return
    cancelPoster()
    posterUri = uri
    // The old image goes at once, so a new uri never shows the previous poster while it loads.
    poster.setImageDrawable(null)
    if (uri == null) return
    // Every HTTP request of this load carries the headers; DefaultDataSource also serves non-HTTP
    // uris such as file uris.
    val http = DefaultHttpDataSource.Factory().setDefaultRequestProperties(headers)
    val loader = DataSourceBitmapLoader(DataSourceBitmapLoader.DEFAULT_EXECUTOR_SERVICE.get(), DefaultDataSource.Factory(context, http))
    val load = loader.loadBitmap(Uri.parse(uri))
    posterLoad = load
    Futures.addCallback(load, object : FutureCallback<Bitmap> {
      override fun onSuccess(bitmap: Bitmap) {
        // A result from a load that was cancelled or replaced in the meantime is ignored.
        if (posterLoad !== load) return
        posterLoad = null
        poster.setImageBitmap(bitmap)
      }

      override fun onFailure(t: Throwable) {
        // posterUri stays set, so setting the same uri again returns early and starts no new load.
        if (posterLoad === load) posterLoad = null
      }
    }, ContextCompat.getMainExecutor(context))
  }

  // A load cut short starts again when its uri is set next.
  fun cancelPoster() {
    // Clearing posterUri only while a load is pending defeats the equality check in setPoster; a
    // finished load keeps its uri.
    posterLoad?.let {
      // The cancelled future then fails, but posterLoad has changed by then, so its callback does
      // nothing.
      it.cancel(true)
      posterUri = null
    }
    posterLoad = null
  }

  fun coverWithPoster() {
    poster.visibility = VISIBLE
  }

  fun setAlignment(next: VideoAlignment) {
    alignment = next
    // The poster is fitted against the same edge the video is aligned to, so it covers the place
    // where the video appears.
    poster.scaleType = when (next) {
      VideoAlignment.TOP -> ImageView.ScaleType.FIT_START
      VideoAlignment.CENTER -> ImageView.ScaleType.FIT_CENTER
      VideoAlignment.BOTTOM -> ImageView.ScaleType.FIT_END
    }
    requestLayout()
  }

  fun setBottomInset(px: Int) {
    bottomInset = px
    requestLayout()
  }

  fun setShowsBlurredFill(enabled: Boolean) {
    // GONE also stops the per-frame copy, which checks this visibility.
    fill.visibility = if (enabled) VISIBLE else GONE
  }

  fun setFeatherPx(px: Int) {
    featherPx = px
    // Feathering only changes drawing, so a redraw is enough and no layout is requested.
    invalidate()
  }

  override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
    val width = r - l
    val height = b - t
    // Example: a 1080x1920 page with a 200 px inset has an area 1720 px tall; an inset larger than
    // the page gives 0.
    val areaHeight = max(0, height - bottomInset)
    // The fill also covers the inset band, but the poster only covers the area above it.
    place(fill, 0, 0, width, height)
    place(poster, 0, 0, width, areaHeight)
    // Contained: the whole frame at its display aspect, as large as the area allows.
    var videoWidth = width
    var videoHeight = areaHeight
    // Until the player reports a positive size, the video takes the whole area.
    if (videoSize.width > 0 && videoSize.height > 0) {
      val aspect = videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height
      // Example: a 90x160 frame (aspect 0.5625) in a 1080x1720 area: 1080 > 967.5, so the width
      // becomes 968 and x = (1080 - 968) / 2 = 56. A 160x90 frame in the same area instead keeps
      // width 1080 and gets height 608.
      if (width > areaHeight * aspect) videoWidth = (areaHeight * aspect).roundToInt()
      else videoHeight = (width / aspect).roundToInt()
    }
    val x = (width - videoWidth) / 2
    val y = when (alignment) {
      VideoAlignment.TOP -> 0
      VideoAlignment.CENTER -> (areaHeight - videoHeight) / 2
      // Example: the 608 px tall video in a 1720 px area sits at y = 1112.
      VideoAlignment.BOTTOM -> areaHeight - videoHeight
    }
    place(video, x, y, x + videoWidth, y + videoHeight)
  }

  private fun place(child: View, left: Int, top: Int, right: Int, bottom: Int) {
    // EXACTLY specs force each child to the computed size, whatever it asks for.
    child.measure(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY))
    child.layout(left, top, right, bottom)
  }

  // The video's edges that meet the fill fade out over featherPx; edges on the page's border stay.
  override fun drawChild(canvas: Canvas, child: View, drawingTime: Long): Boolean {
    // Other children, and the video when feathering is off, draw normally.
    if (child !== video || featherPx <= 0) return super.drawChild(canvas, child, drawingTime)
    val l = child.left.toFloat()
    val t = child.top.toFloat()
    val r = child.right.toFloat()
    val b = child.bottom.toFloat()
    // An offscreen layer bounded to the video keeps DST_OUT from erasing the fill drawn below it.
    val saved = canvas.saveLayer(l, t, r, b, null)
    val drawn = super.drawChild(canvas, child, drawingTime)
    // Capped at half the smaller side: a 100 px tall video with featherPx 80 fades over 50 px, so
    // opposite bands meet in the middle.
    val f = min(featherPx, min(child.width, child.height) / 2).toFloat()
    if (child.top > 0) fade(canvas, l, t, r, t + f, l, t, l, t + f)
    // height is the page's height, not the area's, so with a bottom inset even a bottom-aligned
    // video fades at its lower edge.
    if (child.bottom < height) fade(canvas, l, b - f, r, b, l, b, l, b - f)
    if (child.left > 0) fade(canvas, l, t, l + f, b, l, t, l + f, t)
    if (child.right < width) fade(canvas, r - f, t, r, b, r, t, r - f, t)
    // Restoring composites the faded layer onto the page.
    canvas.restoreToCount(saved)
    return drawn
  }

  // Clears the band fully at (fromX, fromY) and not at all at (toX, toY).
  private fun fade(canvas: Canvas, l: Float, t: Float, r: Float, b: Float, fromX: Float, fromY: Float, toX: Float, toY: Float) {
    // The gradient's endpoints differ for each edge, so the shader is rebuilt on each call.
    featherPaint.shader = LinearGradient(fromX, fromY, toX, toY, Color.BLACK, Color.TRANSPARENT, Shader.TileMode.CLAMP)
    canvas.drawRect(l, t, r, b, featherPaint)
  }

  private companion object {
    /**
     * Divisor from the video view's size to the fill bitmap's size.
     */
    const val FILL_SCALE = 16
    /**
     * Blur radius in pixels, applied to the fill as a render effect.
     */
    const val BLUR_RADIUS = 24f
  }
}
