/*
 * Parses model resource arrays of "key|value" entries into lookups for display names, valve counts
 * and sensor flags, and checks models against a filter list. The companion builds one shared
 * instance from the first Context passed.
 */
package com.valtavia.app.aquastar.utils

import android.content.Context
import com.valtavia.app.aquastar.R
import com.valtavia.app.aquastar.data.SingletonHolder

class ModelHelper private constructor(private val context: Context) {
    private val modelMap = HashMap<String, String>()
    private val specMap = HashMap<String, String>()
    private var filter = context.resources.getStringArray(R.array.model_filter).toList()

    init {
        context.resources.getStringArray(R.array.model_display).forEach {
            it.split("|").apply {
                // Entries without "|" throw; duplicate keys keep the last value.
                modelMap[this[0]] = this[1]
            }
        }
        context.resources.getStringArray(R.array.model_spec).forEach {
            it.split("|").apply {
                specMap[this[0]] = this[1]
            }
        }
    }

    fun getModelName(model: String): String = modelMap[model]!!

    // The spec's first two characters hold the number of valves, the rest the sensor flag
    fun getNumberOfValve(model: String): Int = specMap[model]?.substring(0, 2)!!.toInt()

    fun isValidDevice(model: String): Boolean =
        filter.any { it == model }

    /**
     * Spec "041" gives 4 valves and sensor flag 1, so true.
     */
    fun hasSensor(model: String): Boolean = specMap[model]?.substring(2)!!.toInt() == 1

    companion object : SingletonHolder<ModelHelper, Context>(::ModelHelper)
}
