/*
 * Holds three lazily built Gson instances and static wrappers for serializing and parsing through
 * them. The lenient default instance backs toJson and every fromJson overload. The web instance
 * parses HashMap<String, Any> parameter maps through MapTypeAdapter. The fromJson overloads turn
 * any parse exception into a printed stack trace and a null result.
 */
package com.zenveren.transaction.gson

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import java.io.Reader
import java.lang.reflect.Type

object GsonUtils {

    /**
     * 默认
     */
    val gson by lazy { GsonBuilder().setLenient().create() }

    /**
     * 不转义html
     */
    private val htmlEscapingGson by lazy { GsonBuilder().disableHtmlEscaping().create() }

    /**
     * web支持
     */
    val webSupportedGson by lazy {
        // The adapter is registered for the exact HashMap<String, Any> type, so only lookups made
        // with that same TypeToken reach it.
        GsonBuilder().setLenient()
            .registerTypeAdapter(
                object : TypeToken<HashMap<String, Any>>() {}.type,
                MapTypeAdapter()
            )
            .create()
    }

    /**
     * 解析web支持的参数集.
     */
    @JvmStatic
    fun parseWebSupportedParams(json: String?): HashMap<String, Any>? {
        return if (json == null) {
            null
        } else {
            // There is no try here, so malformed JSON throws to the caller instead of yielding
            // null.
            webSupportedGson
                .fromJson<HashMap<String, Any>>(
                    json,
                    object : TypeToken<HashMap<String, Any>>() {}.type
                )
        }
    }

    /**
     * toHtmlEscapingJson
     *
     * 将对象转换为不转义 html 字符的 JSON 字符串。
     */
    @JvmStatic
    fun toHtmlEscapingJson(obj: Any): String {
        return htmlEscapingGson.toJson(obj)
    }


    @JvmStatic
    fun toJson(obj: Any): String {
        return gson.toJson(obj)
    }


    @JvmStatic
    fun toJsonOrNull(obj: Any?): String? {
        return gson.toJson(obj)
    }

    @JvmStatic
    fun <T> fromJson(json: String?, clazz: Class<T>): T? {
        try {
            return gson.fromJson<T>(json, clazz)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }



    /**
     * 将 JSON 字符串反序列化为对象。
     *
     * @param json 要反序列化的 JSON 字符串。
     * @param typeOfT 目标对象的类型。
     * @return 反序列化后的对象，如果反序列化失败则返回 null。
     */
    @JvmStatic
    fun <T> fromJson(json: String?, typeOfT: Type): T? {
        return try {
            // A null json string makes Gson return null without throwing.
            gson.fromJson<T>(json, typeOfT)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
    /**
     * 将 Reader 中的 JSON 反序列化为对象。
     *
     * @param reader 要反序列化的 JSON 输入。
     * @param typeOfT 目标对象的类型。
     * @return 反序列化后的对象，如果反序列化失败则返回 null。
     */
    @JvmStatic
    fun <T> fromJson(reader: Reader, typeOfT: Type): T? {
        return try {
            // Gson does not close the reader, so the caller still owns it.
            gson.fromJson<T>(reader, typeOfT)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
