package com.drarivik.app.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.drarivik.app.media.PhotoEditConfig
import com.drarivik.app.media.PhotoStudioEngine
import com.drarivik.app.model.ChatMessage
import com.drarivik.app.model.ChatRoom
import com.drarivik.app.model.OpportunityItem
import com.drarivik.app.network.SwapPrefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SwapViewModel(application: Application) : AndroidViewModel(application) {

    private val prefs = SwapPrefs(application)
    /**
     * The server URL is read from prefs once, at construction.
     */
    private val _state = MutableStateFlow(SwapUiState(serverUrl = prefs.getServerUrl()))
    val state: StateFlow<SwapUiState> = _state

    /**
     * Only statusLabel changes. The message is set even when no item has this id.
     */
    fun extendItemDays(itemId: String) {
        _state.update { s ->
            s.copy(
                items = s.items.map { item ->
                    if (item.id != itemId) item
                    else item.copy(
                        statusLabel = "\u041f\u0440\u043e\u0434\u043b\u0435\u043d\u043e +30 \u0434\u043d.",
                    )
                },
                message = "\u0421\u0440\u043e\u043a \u043f\u0443\u0431\u043b\u0438\u043a\u0430\u0446\u0438\u0438 \u043f\u0440\u043e\u0434\u043b\u0451\u043d \u043d\u0430 30 \u0434\u043d\u0435\u0439 \u2713",
            )
        }
    }

    /**
     * The message is set even when no item has this id.
     */
    fun archiveItem(itemId: String) {
        _state.update { s ->
            s.copy(
                items = s.items.map { item ->
                    if (item.id != itemId) item
                    else item.copy(
                        moderationStatus = "ARCHIVED",
                    )
                },
                message = "\u041b\u043e\u0442 \u043f\u0435\u0440\u0435\u043d\u0435\u0441\u0451\u043d \u0432 \u0430\u0440\u0445\u0438\u0432",
            )
        }
    }

    fun approveStrictModerationDemo(itemId: String, approved: Boolean) {
        _state.update { s ->
            s.copy(
                items = s.items.map { item ->
                    if (item.id != itemId) return@map item
                    // A null serviceInfo stays null. The item status becomes ACTIVE or REJECTED,
                    // and the service status becomes APPROVED or REJECTED.
                    item.copy(
                        moderationStatus = if (approved) "ACTIVE" else "REJECTED",
                        serviceInfo = item.serviceInfo?.copy(
                            moderationStatus = if (approved) "APPROVED" else "REJECTED",
                        ),
                    )
                },
                message = if (approved) "\u041c\u043e\u0434\u0435\u0440\u0430\u0446\u0438\u044f \u043f\u0440\u043e\u0439\u0434\u0435\u043d\u0430 \u2014 \u0443\u0441\u043b\u0443\u0433\u0430 \u0430\u043a\u0442\u0438\u0432\u043d\u0430 \u2713" else "\u0423\u0441\u043b\u0443\u0433\u0430 \u043e\u0442\u043a\u043b\u043e\u043d\u0435\u043d\u0430 \u043c\u043e\u0434\u0435\u0440\u0430\u0442\u043e\u0440\u043e\u043c",
            )
        }
    }

    fun selectBillingItem(itemId: String?) {
        _state.update { it.copy(selectedBillingItemId = itemId) }
    }

    fun withdrawMark(markId: String) {
        _state.update { s ->
            s.copy(
                marks = s.marks.map { mark ->
                    if (mark.id != markId) mark
                    else mark.copy(status = "WITHDRAWN")
                },
                message = "\u041e\u0442\u043c\u0435\u0442\u043a\u0430 \u0438\u043d\u0442\u0435\u0440\u0435\u0441\u0430 \u043e\u0442\u043e\u0437\u0432\u0430\u043d\u0430",
            )
        }
    }

    fun startOpportunityRoom(opp: OpportunityItem): String {
        val current = _state.value
        // Rooms are keyed by the partner item's owner. A second opportunity with the same owner
        // returns the existing room and adds no message.
        val existing = current.rooms.firstOrNull { it.partner.id == opp.partnerItem.owner.id }
        if (existing != null) return existing.id

        val roomId = "room-opp-${System.currentTimeMillis()}"
        val partner = opp.partnerItem.owner
        val hint = "\u0417\u0434\u0440\u0430\u0432\u0441\u0442\u0432\u0443\u0439\u0442\u0435! \u0421\u0438\u0441\u0442\u0435\u043c\u0430 SWAP Life \u043d\u0430\u0448\u043b\u0430 \u0441\u043e\u0432\u043f\u0430\u0434\u0435\u043d\u0438\u0435 (${opp.fairnessScore}%): ${opp.summary}"
        // This check comes after the lookup, so an existing room is still returned without a
        // current user. Otherwise the empty string means no room was created.
        val me = current.currentUser ?: return ""
        val initialMessages = listOf(
            ChatMessage(
                id = "m-${System.nanoTime()}",
                chatRoomId = roomId,
                senderId = me.id,
                senderName = me.displayName,
                text = hint,
                timeLabel = "\u0421\u0435\u0439\u0447\u0430\u0441",
            ),
        )
        val newRoom = ChatRoom(
            id = roomId,
            itemTitle = if (opp.kind == "CHAIN") {
                "\u0426\u0435\u043f\u043e\u0447\u043a\u0430 SWAP Life: ${opp.myItem.title}"
            } else {
                "\u0421\u043e\u0432\u043f\u0430\u0434\u0435\u043d\u0438\u0435: ${opp.partnerItem.title}"
            },
            partner = partner,
            lastMessage = hint,
            timeLabel = "\u0421\u0435\u0439\u0447\u0430\u0441",
            leftItem = opp.myItem,
            rightItem = opp.partnerItem,
            messages = initialMessages,
        )
        // The new room is prepended so it comes first in the list.
        _state.update { s ->
            s.copy(
                rooms = listOf(newRoom) + s.rooms,
                message = "\u041e\u0442\u043a\u0440\u044b\u0442 \u0447\u0430\u0442 \u043f\u043e \u0441\u043e\u0432\u043f\u0430\u0434\u0435\u043d\u0438\u044e \uD83E\uDD1D",
            )
        }
        return roomId
    }

    fun updateProfile(
        displayName: String,
        city: String,
        country: String,
        chatLang: String,
    ) {
        // Without a current user, neither prefs nor state change.
        val cur = _state.value.currentUser ?: return
        // Only locale and country are written to prefs. Display name and city live only in state.
        prefs.setLocale(chatLang)
        prefs.setCountryCode(country)
        _state.update { s ->
            s.copy(
                currentUser = cur.copy(
                    displayName = displayName,
                    city = city,
                    countryCode = country,
                    locale = chatLang,
                ),
                selectedCountry = country,
                message = "\u041f\u0440\u043e\u0444\u0438\u043b\u044c \u043e\u0431\u043d\u043e\u0432\u043b\u0451\u043d",
            )
        }
    }

    fun addPhotosFromUris(uris: List<Uri>) {
        val ctx = getApplication<Application>()
        // Decoding and file export run on the IO dispatcher. MutableStateFlow.update retries
        // atomically, so updates from other threads are not lost.
        viewModelScope.launch(Dispatchers.IO) {
            val staged = mutableListOf<StagedPhoto>()
            // At most 20 URIs are read per call. Any URI whose JPEG export or preview load fails
            // is skipped, so fewer photos may be staged. Earlier batches do not count toward this
            // limit.
            for (uri in uris.take(20)) {
                val jpegFile = PhotoStudioEngine.createCacheJpegFile(ctx)
                if (!PhotoStudioEngine.exportFullQualityJpegFromUri(ctx, uri, jpegFile)) continue
                val preview4x3 = PhotoStudioEngine.loadPreviewForStrictUri(ctx, uri) ?: continue
                // The default zoom is 3.5 divided by the preview's bestRatio, clamped to 0.15..4.
                // For example, a bestRatio of 1.75 gives 2.0, and a bestRatio of 0.5 gives 7,
                // which is clamped to 4.
                val defaultConfig = PhotoEditConfig(
                    zoom = (3.5f / preview4x3.bestRatio).coerceIn(0.15f, 4f),
                )
                val previewBitmap = PhotoStudioEngine.render4x3Preview(preview4x3, defaultConfig)
                val webpFile = PhotoStudioEngine.exportToWebpFile(ctx, previewBitmap)
                staged.add(
                    StagedPhoto(
                        jpegFile = jpegFile,
                        previewBitmap = previewBitmap,
                        webpFile = webpFile,
                        editConfig = defaultConfig,
                        sourceBitmap = preview4x3,
                    ),
                )
            }
            // If every URI failed, state is left untouched and no message is shown.
            if (staged.isNotEmpty()) {
                _state.update { s ->
                    val covered = if (s.stagedPhotos.none { it.isCover }) {
                        // Only when no staged photo is the cover yet does the first photo of this
                        // batch become it, so adding more photos never moves an existing cover.
                        staged.mapIndexed { i, p -> if (i == 0) p.copy(isCover = true) else p }
                    } else {
                        staged
                    }
                    s.copy(
                        stagedPhotos = s.stagedPhotos + covered,
                        message = "\u0424\u043e\u0442\u043e \u043f\u043e\u0434\u0433\u043e\u0442\u043e\u0432\u043b\u0435\u043d\u044b (JPEG \u2192 4:3 WebP)",
                    )
                }
            }
        }
    }

    fun attachVideoFromUri(uri: Uri) {
        val ctx = getApplication<Application>()
        viewModelScope.launch(Dispatchers.IO) {
            val file = PhotoStudioEngine.copyStrictVideoToCache(ctx, uri)
            // On failure only the message changes, and any previously staged video path is kept.
            _state.update { s ->
                if (file == null) {
                    s.copy(message = "\u042d\u043b\u0435\u043a\u0442\u0440\u043e\u043d\u043d\u044b\u0439 \u043d\u043e\u0441\u0438\u0442\u0435\u043b\u044c \u043f\u0440\u0438\u043d\u044f\u0442 \u0441\u0442\u0440\u043e\u0433\u043e \u043d\u0435\u0437\u0430\u0434\u043e\u043b\u0433\u043e \u0440\u043e\u043b\u0438\u043a\u0430 (\u0434\u043e 60\u0441)")
                } else {
                    s.copy(
                        stagedVideoFile = file.absolutePath,
                        message = "\u0414\u043e\u0431\u0430\u0432\u043b\u0435\u043d \u044d\u043b\u0435\u043a\u0442\u0440\u043e\u043d\u043d\u044b\u0439 \u043d\u043e\u0441\u0438\u0442\u0435\u043b\u044c",
                    )
                }
            }
        }
    }

    fun updateStagedPhotoConfig(photoId: String, newConfig: PhotoEditConfig) {
        val ctx = getApplication<Application>()
        viewModelScope.launch(Dispatchers.IO) {
            // This reads a snapshot before rendering. The later update matches by id, so if the
            // photo was removed in the meantime, the list stays as it is.
            val target = _state.value.stagedPhotos.find { it.id == photoId } ?: return@launch
            // A photo without a source bitmap cannot be re-rendered, so the call does nothing.
            val source = target.sourceBitmap ?: return@launch
            val rendered = PhotoStudioEngine.render4x3Preview(source, newConfig)
            val webpFile = PhotoStudioEngine.exportToWebpFile(ctx, rendered)
            _state.update { s ->
                s.copy(
                    stagedPhotos = s.stagedPhotos.map { p ->
                        if (p.id != photoId) return@map p
                        p.copy(
                            editConfig = newConfig,
                            previewBitmap = rendered,
                            webpFile = webpFile,
                        )
                    },
                )
            }
        }
    }

    /**
     * If the id matches, exactly one photo ends up as cover. An unknown id clears the cover flag
     * on every photo.
     */
    fun setCoverPhoto(photoId: String) {
        _state.update { s ->
            s.copy(
                stagedPhotos = s.stagedPhotos.map { p ->
                    p.copy(isCover = p.id == photoId)
                },
            )
        }
    }

}
