// Device stand-in for the example and the tests: Robolectric's Android has no codecs and no display.
// It registers an H.264 and an AAC decoder with Robolectric's shadows and, as a display would, hands a
// SurfaceTexture to each TextureView that gets attached (and takes it back when it leaves).
package app.caltatix.exercisepager.device

import android.app.Activity
import android.graphics.SurfaceTexture
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

object Device {
  private const val BUFFER_SIZE = 256 * 1024

  fun install(activity: Activity) {
    // Media3 keeps the decoder lists of an earlier test otherwise.
    MediaCodecUtil.clearDecoderInfoCache()
    addDecoder(
      "stand-in.avc.decoder",
      MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1920),
      CodecProfileLevel().apply { profile = CodecProfileLevel.AVCProfileHigh; level = CodecProfileLevel.AVCLevel52 },
      CodecCapabilities.COLOR_FormatYUV420Flexible,
    ) { input, output -> output.put(input) }
    // Each access unit becomes 2048 bytes of silence.
    addDecoder(
      "stand-in.aac.decoder",
      MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48_000, 2),
      CodecProfileLevel().apply { profile = CodecProfileLevel.AACObjectLC },
      null,
    ) { input, output ->
      input.position(input.limit())
      output.put(ByteArray(2048))
    }

    val root = activity.window.decorView
    val surfaces = mutableMapOf<TextureView, SurfaceTexture>()
    root.viewTreeObserver.addOnGlobalLayoutListener {
      for (view in surfaces.keys.filter { !it.isAttachedToWindow }) {
        val texture = surfaces.remove(view)!!
        view.surfaceTextureListener?.onSurfaceTextureDestroyed(texture)
      }
      for (view in textureViews(root).filter { it !in surfaces }) {
        val texture = SurfaceTexture(0)
        surfaces[view] = texture
        view.surfaceTextureListener?.onSurfaceTextureAvailable(texture, view.width, view.height)
      }
    }
  }

  private fun addDecoder(name: String, format: MediaFormat, level: CodecProfileLevel, color: Int?, codec: ShadowMediaCodec.CodecConfig.Codec) {
    val capabilities = CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setProfileLevels(arrayOf(level))
    color?.let { capabilities.setColorFormats(intArrayOf(it)) }
    ShadowMediaCodecList.addCodec(
      MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false).setCapabilities(capabilities.build()).build()
    )
    ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(BUFFER_SIZE, BUFFER_SIZE, codec))
  }

  private fun textureViews(view: View): List<TextureView> = when (view) {
    is TextureView -> listOf(view)
    is ViewGroup -> (0 until view.childCount).flatMap { textureViews(view.getChildAt(it)) }
    else -> emptyList()
  }
}
