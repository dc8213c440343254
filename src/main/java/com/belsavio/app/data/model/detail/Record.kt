/*
 * Holds one detail record as a plain value with no logic. Every property is nullable and defaults
 * to null, so an instance can be built from any subset of fields, and a missing value reads as
 * null rather than failing.
 */
package com.belsavio.app.data.model.detail

/**
 * Being a data class, its equals, hashCode, copy and toString cover all the properties.
 * Numeric-looking values such as price, latitude and total_view are stored as strings, so callers
 * must parse them. The three date properties are typed Any? and accept a value of any type.
 */
data class Record(
    val phone_no: String? = null,
    val country: String? = null,
    val featured: String? = null,
    val purpose: String? = null,
    val city: String? = null,
    val activation_date: Any? = null,
    val expirtion_date: Any? = null,
    val latitude: String? = null,
    val description: String? = null,
    val title: String? = null,
    val zip_code: String? = null,
    val video_url: String? = null,
    val featured_expiration_date: Any? = null,
    val price: String? = null,
    val publish_time: String? = null,
    val parent_category: String? = null,
    val id: String? = null,
    val state: String? = null,
    val gallery: String? = null,
    val longitude: String? = null,
    val unique_id: String? = null,
    val address: String? = null,
    val create_time: String? = null,
    val search_meta: String? = null,
    val created_by: String? = null,
    val contact_for_price: String? = null,
    val tags: String? = null,
    val last_update_time: String? = null,
    val post_id: String? = null,
    val total_view: String? = null,
    val report: String? = null,
    val catcatid: String? = null,
    val category: String? = null,
    val featured_img: String? = null,
    val status: String? = null
)
