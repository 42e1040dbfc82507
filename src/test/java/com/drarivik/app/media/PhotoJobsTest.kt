/*
 * Drives the app's photo, video and avatar handling through SwapViewModel on Robolectric, using
 * JPEG and fake MP4 files written to the cache directory. Photos enter through the ViewModel
 * members and the ui extension functions, are staged as 1200x900 WebP exports with one cover, and
 * can then be re-rendered, given the cover or removed. Videos are judged by the duration that the
 * retriever shadow reports. The avatar is cropped to a square WebP on the device and then uploaded
 * to Stub. Async work is awaited either with waitUntil, which idles the main looper, or by
 * launching a suspend extension on viewModelScope and waiting for its job.
 */
package com.drarivik.app.media

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.lifecycle.viewModelScope
import com.drarivik.app.Stub
import com.drarivik.app.app
import com.drarivik.app.newViewModel
import com.drarivik.app.ui.SwapViewModel
import com.drarivik.app.ui.addPhotosFromUris
import com.drarivik.app.ui.applyAvatarFromUri
import com.drarivik.app.ui.applyVideoAttachment
import com.drarivik.app.waitUntil
import java.io.File
import java.net.URI
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

/** Photos, video and avatar through PhotoStudioEngine, on files the test writes itself. */
@RunWith(RobolectricTestRunner::class)
class PhotoJobsTest {

    /**
     * Writes a blank w x h JPEG at quality 90. An optional EXIF orientation tag is stored while
     * the pixels stay unrotated, so the code under test has to apply the tag itself.
     */
    private fun jpeg(name: String, w: Int, h: Int, exifOrientation: Int? = null): Uri {
        val file = File(app().cacheDir, "$name.jpg")
        file.outputStream().use { Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        exifOrientation?.let { ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "$it") }.saveAttributes() }
        return Uri.fromFile(file)
    }

    /** A file named *.mp4 whose duration the retriever reports as [seconds]. */
    private fun video(name: String, seconds: Double): Uri {
        // The bytes are arbitrary: only the duration entry registered below is ever read, and the
        // byte equality checks later prove the file was copied.
        val file = File(app().cacheDir, "$name.mp4").apply { writeBytes(ByteArray(256) { it.toByte() }) }
        val uri = Uri.fromFile(file)
        // The entry is keyed by the file's Uri, so the retriever finds it only when it is opened
        // on that Uri; 60.0 seconds is stored as "60000" ms.
        ShadowMediaMetadataRetriever.addMetadata(
            DataSource.toDataSource(app(), uri), MediaMetadataRetriever.METADATA_KEY_DURATION, (seconds * 1000).toLong().toString(),
        )
        return uri
    }

    /**
     * Decodes the file from disk, so it checks the exported output rather than any in-memory
     * bitmap.
     */
    private fun size(file: File?): String =
        BitmapFactory.decodeFile(file!!.path).let { "${it.width}x${it.height}" }

    /** Runs a suspend job of the app the way a screen would (on the ViewModel's scope) until it ends. */
    private fun SwapViewModel.launchAndWait(block: suspend SwapViewModel.() -> Unit) {
        // The job runs on the ViewModel's own scope, as a screen would run it, and the wait allows
        // 30 s because encoding runs off the main thread.
        val job = viewModelScope.launch { block() }
        waitUntil(30_000) { job.isCompleted }
    }

    @Test
    fun memberAddPhotosStagesWebp4x3ThenReRenderCoverAndRemove() {
        val vm = newViewModel()
        val missing = Uri.fromFile(File(app().cacheDir, "missing.jpg"))
        // The missing Uri sits between two real files, and it must be skipped without ending the
        // batch: exactly two photos are staged, in input order.
        vm.addPhotosFromUris(listOf(jpeg("wide", 160, 120), missing, jpeg("tall", 120, 60, ExifInterface.ORIENTATION_ROTATE_90)))
        waitUntil { vm.state.value.stagedPhotos.size == 2 }
        val (wide, tall) = vm.state.value.stagedPhotos
        assertEquals("\u0424\u043e\u0442\u043e \u043f\u043e\u0434\u0433\u043e\u0442\u043e\u0432\u043b\u0435\u043d\u044b (JPEG \u2192 4:3 WebP)", vm.state.value.toastMessage)
        // The first staged photo becomes the cover.
        assertEquals(listOf(true, false), listOf(wide.isCover, tall.isCover))
        for (p in listOf(wide, tall)) {
            assertTrue(p.exportedFile!!.name.endsWith(".webp"))
            // Whatever shape the source has, both the export and the preview come out as 1200x900,
            // which is 4:3.
            assertEquals("1200x900", size(p.exportedFile))
            assertEquals("1200x900", p.previewBitmap!!.let { "${it.width}x${it.height}" })
        }
        // The tall photo is stored 120x60 and turned upright by its EXIF orientation.
        assertEquals(listOf("160x120", "60x120"), listOf(wide, tall).map { p -> p.sourceBitmap!!.let { "${it.width}x${it.height}" } })
        // Default zoom 3.5 / aspectRatio, clamped to 4: 4:3 gives 2.625, 1:2 gives 7 -> 4.
        assertEquals(2.625f, wide.config.zoomScale, 0.01f)
        assertEquals(4f, tall.config.zoomScale, 0.01f)

        // Manual pan and zoom with rotation, light enhancement and a dark background preset; any
        // change of config must produce a fresh export.
        val edit = PhotoEditConfig(
            framingMode = FramingMode.MANUAL_PAN_ZOOM, rotationDegrees = 90, zoomScale = 1.5f, panX = 0.1f,
            enhanceLight = true, backgroundPreset = BackgroundPreset.CHOCOLATE_DARK,
        )
        vm.updateStagedPhotoConfig(tall.id, edit)
        waitUntil { vm.state.value.stagedPhotos[1].config == edit }
        val redone = vm.state.value.stagedPhotos[1]
        // A re-render writes a new file instead of overwriting the old one, and still produces
        // 1200x900.
        assertNotEquals(tall.exportedFile, redone.exportedFile)
        assertEquals("1200x900", size(redone.exportedFile))
        // LEGACY canvases only record what is drawn: the new background preset must be among it.
        assertTrue(shadowOf(redone.previewBitmap).description.contains("draw color ${0xFF3B2418.toInt()}"))

        vm.setCoverPhoto(tall.id)
        // No wait is needed here, because setCoverPhoto moves the flag before it returns.
        assertEquals(listOf(false, true), vm.state.value.stagedPhotos.map { it.isCover })
        vm.removeStagedPhoto(tall.id)
        // Removing the cover photo hands the flag to the photo that remains.
        assertEquals(listOf(wide.id to true), vm.state.value.stagedPhotos.map { it.id to it.isCover })
    }

    @Test
    fun extensionAddPhotosCapsAt12WithToastAndAttachesTheVideoOfThePick() {
        val vm = newViewModel()
        val clip = video("pick", 12.0)
        // Thirteen photos and one clip come in one pick: the photos are capped at twelve, with one
        // cover at index 0, and the clip is attached after them.
        vm.launchAndWait { addPhotosFromUris((1..13).map { jpeg("p$it", 40, 30) } + clip, app()) }
        waitUntil { vm.state.value.stagedVideoName != null }
        val photos = vm.state.value.stagedPhotos
        assertEquals(12, photos.size)
        assertEquals(listOf(0), photos.indices.filter { photos[it].isCover })
        assertEquals("1200x900", size(photos.last().exportedFile))
        assertTrue(photos.last().exportedFile!!.name.endsWith(".webp"))
        // On this path stagedVideoName holds the path of a copy, whose bytes must equal the
        // source.
        val copied = File(vm.state.value.stagedVideoName!!)
        assertArrayEquals(File(clip.path!!).readBytes(), copied.readBytes())

        // Once twelve photos are staged, another pick adds nothing and sets the limit toast.
        vm.launchAndWait { addPhotosFromUris(listOf(jpeg("p14", 40, 30)), app()) }
        assertEquals(12, vm.state.value.stagedPhotos.size)
        assertEquals("Максимум 12 фото и 2 видео в одном лоте", vm.state.value.toastMessage)
    }

    @Test
    fun videoUpTo60sIsAttachedLongerIsRefusedWithToast() {
        val vm = newViewModel()
        val ok = video("ok", 60.0)
        val long = video("long", 75.0)

        // The member attachVideoFromUri refuses a 75 s clip and leaves nothing staged, while
        // exactly 60 s is inside the limit.
        vm.attachVideoFromUri(long)
        waitUntil { vm.state.value.toastMessage?.contains("(\u0434\u043e 60\u0441)") == true }
        assertNull(vm.state.value.stagedVideoName)
        vm.attachVideoFromUri(ok)
        waitUntil { vm.state.value.stagedVideoName != null }
        assertEquals("\u0414\u043e\u0431\u0430\u0432\u043b\u0435\u043d \u044d\u043b\u0435\u043a\u0442\u0440\u043e\u043d\u043d\u044b\u0439 \u043d\u043e\u0441\u0438\u0442\u0435\u043b\u044c", vm.state.value.toastMessage)
        assertArrayEquals(File(ok.path!!).readBytes(), File(vm.state.value.stagedVideoName!!).readBytes())

        // The suspend applyVideoAttachment names the duration in whole seconds in its toast.
        vm.launchAndWait { applyVideoAttachment(app(), long) }
        assertEquals("Видео длиннее 60 секунд (75с). Пожалуйста, обрежьте до 60 сек.", vm.state.value.toastMessage)
        vm.launchAndWait { applyVideoAttachment(app(), ok) }
        // On this path the display name is stored rather than a path, and the duration in seconds
        // is stored as well.
        assertEquals("ok.mp4", vm.state.value.stagedVideoName)
        assertEquals(60.0, vm.state.value.stagedVideoDurationSec!!, 0.001)
        assertEquals("Видео прикреплено (60 сек, до 60 сек ✓)", vm.state.value.toastMessage)
    }

    @Test
    fun avatarLocalSquareWebpAndUploadToServer() {
        val vm = newViewModel()
        val login = "photo${System.nanoTime()}"
        var registered = false
        // A server account, so a token exists for the upload.
        vm.registerUser("Фото Тест", login, "", "Алматы", "KZ", "ru", "", password = "secret1") { ok, _ -> registered = ok }
        // registerUser answers through a callback; waiting for it makes sure a token is stored
        // before the upload.
        waitUntil { registered }
        val face = jpeg("face", 800, 600)

        // applyAvatarFromUri only works on the device: it writes a file URI into
        // currentUser.avatarUrl.
        vm.launchAndWait { applyAvatarFromUri(app(), face, this, state.value.currentUser!!) }
        val local = File(URI(vm.state.value.currentUser!!.avatarUrl!!))
        assertEquals("avatar_1x1.webp", local.name)
        // Decoded with its longest side at 600 (600x450), then centre-cropped to a square.
        assertEquals("450x450", size(local))
        assertEquals("Аватар 1:1 обновлён и сжат в WebP ✓", vm.state.value.toastMessage)

        // updateAvatarFromUri uploads as well, and the URL moves to Stub's storage path only after
        // the server answers.
        vm.updateAvatarFromUri(face)
        waitUntil { vm.state.value.currentUser!!.avatarUrl!!.startsWith("${Stub.root}/storage/") }
        val served = OkHttpClient().newCall(Request.Builder().url(vm.state.value.currentUser!!.avatarUrl!!).build())
            .execute().use { it.body!!.bytes() }
        // The server receives the original JPEG bytes, not the local WebP.
        assertArrayEquals(File(face.path!!).readBytes(), served)
    }
}
