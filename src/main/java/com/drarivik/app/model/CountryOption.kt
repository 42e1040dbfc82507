/*
 * Plain value record for a country: names, dial code, default currency, flag, region group and
 * popular city list.
 */
package com.drarivik.app.model

data class CountryOption(
    val code: String,
    val nameRu: String,
    val nameLocal: String,
    val dialCode: String,
    val defaultCurrency: String,
    val flag: String,
    val regionGroup: String,
    val popularCities: List<String>
)
