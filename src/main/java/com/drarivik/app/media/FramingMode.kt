/*
 * Two ways to fit a photo into a 4:3 frame, with API and Russian labels.
 */
package com.drarivik.app.media

enum class FramingMode(val apiValue: String, val labelRu: String) {
    AUTO_BLUR("AUTO_BLUR", "Авто 4:3 (кремовое размытие краёв)"),
    MANUAL_PAN_ZOOM("MANUAL_PAN_ZOOM", "Ручная подгонка в рамку 4:3 (жест 2 пальцами)"),
}
