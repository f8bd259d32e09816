/*
 * A Gson adapter that turns JSON into plain Kotlin values by recursion. read peeks at the next
 * token, and for an object or array it calls itself once per member. Nested JSON therefore comes
 * back as maps and lists nested the same way. Because a HashMap holds the members, the keys of an
 * object do not keep their order.
 */
package com.zenveren.transaction.gson

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

/**
 * Reads web parameters: objects as HashMap<String, Any>, arrays as lists, and numbers written
 * without a fraction or exponent as Long instead of Gson's default Double.
 */
class MapTypeAdapter : TypeAdapter<Any>() {

    override fun read(reader: JsonReader): Any? {
        return when (reader.peek()) {
            JsonToken.BEGIN_OBJECT -> {
                val map = HashMap<String, Any?>()
                reader.beginObject()
                while (reader.hasNext()) {
                    // A repeated key keeps its last value, because each put overwrites the one
                    // before it.
                    map[reader.nextName()] = read(reader)
                }
                reader.endObject()
                map
            }

            JsonToken.BEGIN_ARRAY -> {
                val list = ArrayList<Any?>()
                reader.beginArray()
                while (reader.hasNext()) {
                    list.add(read(reader))
                }
                reader.endArray()
                list
            }

            JsonToken.NUMBER -> {
                val number = reader.nextString()
                // Reading the raw text keeps integers exact. "42" becomes 42L, while "1.5", "1e3"
                // or a value past Long's range, such as "9223372036854775808", fail toLongOrNull
                // and become Double.
                number.toLongOrNull() ?: number.toDouble()
            }

            JsonToken.STRING -> reader.nextString()
            JsonToken.BOOLEAN -> reader.nextBoolean()
            JsonToken.NULL -> {
                reader.nextNull()
                null
            }

            else -> throw IllegalStateException("Unexpected ${reader.peek()} at ${reader.path}")
        }
    }

    /**
     * Writing is handed to the shared Gson instance, with Any as the declared type.
     */
    override fun write(writer: JsonWriter, value: Any?) {
        GsonUtils.gson.toJson(value, Any::class.java, writer)
    }
}
