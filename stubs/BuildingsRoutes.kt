// Stand-in endpoints of the buildings area (part of the stand-in server, see StubServer.kt): the
// account's buildings ("buildings"), their rooms with floor plans and camera marks ("rooms"), the
// plan images (an uploaded one is kept and served back; a seeded room's plan is a plain one-colour
// PNG made here). Address suggestions come from the objects stand-in's /api/geo/suggest/.
package com.dralelio.smartvision.stubs

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

internal fun StubServer.buildingsRoutes() {
    /** Uploaded plan images by room id: bytes and type. */
    val plans = HashMap<Long, FilePart>()

    fun accountOf(c: Call) = c.user!!.optLong("account_id")
    fun canEdit(c: Call) = me(c.user!!).getBoolean("can_edit")
    fun building(c: Call, id: String) =
        row("buildings", id.toLong())?.takeIf { it.optLong("account_id") == accountOf(c) }
    fun room(c: Call, id: String) =
        row("rooms", id.toLong())?.takeIf { building(c, it.getLong("building_id").toString()) != null }
    fun cameras(c: Call) = rows("cameras").filter { it.optLong("account_id") == accountOf(c) }

    fun buildingOut(b: JSONObject): JSONObject {
        val mine = rows("rooms").filter { it.optLong("building_id") == b.getLong("id") }
        // The cameras marked on the building's plans, each counted once.
        val cameras = mine.flatMap { r -> r.optJSONArray("marks")?.let { m -> (0 until m.length()).map { m.getJSONObject(it).optLong("camera_id") } }.orEmpty() }
        return JSONObject(b.toString())
            .put("account", account(b.optLong("account_id"))?.optString("name").orEmpty())
            .put("rooms", mine.size).put("cameras", cameras.filter { it > 0 }.toSet().size)
    }

    fun roomOut(r: JSONObject): JSONObject {
        val marks = r.optJSONArray("marks") ?: JSONArray()
        val out = JSONArray()
        for (i in 0 until marks.length()) {
            val m = JSONObject(marks.getJSONObject(i).toString())
            val cam = m.optLong("camera_id", 0).takeIf { it > 0 }?.let { row("cameras", it) }
            out.put(m.put("title", cam?.optString("name").orEmpty()).put("status", cam?.optString("status").orEmpty()))
        }
        val plan = r.optJSONObject("plan")
        return JSONObject().put("id", r.getLong("id")).put("name", r.optString("name")).put("floor", r.optString("floor"))
            .put("has_plan", plan != null).put("plan_w", plan?.optInt("w") ?: 0).put("plan_h", plan?.optInt("h") ?: 0)
            .put("plan_url", plan?.optString("url").orEmpty()).put("marks", out)
    }

    /** Writes the building form into [b]; answers the refusal, or null when the form is valid. */
    fun save(c: Call, b: JSONObject): Reply? {
        val name = c.param("name").orEmpty().trim()
        if (name.isEmpty()) return error(400, "Укажите название здания", "name")
        b.put("name", name).put("description", c.param("description").orEmpty()).put("address", c.param("address").orEmpty())
            .put("source", c.param("source").orEmpty()).put("precision", c.param("precision").orEmpty())
            .put("is_active", c.flag("is_active"))
        for (k in listOf("lat", "lon")) b.put(k, c.param(k)?.toDoubleOrNull() ?: JSONObject.NULL)
        return null
    }

    route("GET", "/api/buildings/") { c, _ ->
        val mine = rows("buildings").filter { it.optLong("account_id") == accountOf(c) }
        ok(JSONObject().put("buildings", JSONArray(mine.map(::buildingOut))))
    }
    route("POST", "/api/buildings/create/") { c, _ ->
        if (!canEdit(c)) return@route error(403, "Нет прав", "forbidden")
        val b = JSONObject().put("account_id", accountOf(c))
        save(c, b) ?: ok(JSONObject().put("building", buildingOut(insert("buildings", b))))
    }
    route("POST", "/api/buildings/(\\d+)/update/") { c, g ->
        if (!canEdit(c)) return@route error(403, "Нет прав", "forbidden")
        val b = building(c, g[0]) ?: return@route notFound()
        save(c, b) ?: ok(JSONObject().put("building", buildingOut(b)))
    }
    route("POST", "/api/buildings/(\\d+)/delete/") { c, g ->
        if (!canEdit(c)) return@route error(403, "Нет прав", "forbidden")
        val b = building(c, g[0]) ?: return@route notFound()
        rows("rooms").filter { it.optLong("building_id") == b.getLong("id") }.forEach { delete("rooms", it.getLong("id")) }
        delete("buildings", b.getLong("id"))
        ok()
    }
    route("GET", "/api/buildings/(\\d+)/rooms/") { c, g ->
        val b = building(c, g[0]) ?: return@route notFound()
        val mine = rows("rooms").filter { it.optLong("building_id") == b.getLong("id") }
        ok(JSONObject().put("building", buildingOut(b)).put("rooms", JSONArray(mine.map(::roomOut))))
    }
    route("POST", "/api/buildings/(\\d+)/rooms/create/") { c, g ->
        if (!canEdit(c)) return@route error(403, "Нет прав", "forbidden")
        val b = building(c, g[0]) ?: return@route notFound()
        val name = c.param("name").orEmpty().trim()
        if (name.isEmpty()) return@route error(400, "Укажите название помещения", "name")
        val r = insert("rooms", JSONObject().put("building_id", b.getLong("id")).put("name", name)
            .put("floor", c.param("floor").orEmpty()).put("marks", JSONArray()))
        ok(JSONObject().put("room", roomOut(r)))
    }
    route("POST", "/api/rooms/(\\d+)/update/") { c, g ->
        if (!canEdit(c)) return@route error(403, "Нет прав", "forbidden")
        val r = room(c, g[0]) ?: return@route notFound()
        val name = c.param("name").orEmpty().trim()
        if (name.isEmpty()) return@route error(400, "Укажите название помещения", "name")
        r.put("name", name).put("floor", c.param("floor").orEmpty())
        ok(JSONObject().put("room", roomOut(r)))
    }
    route("POST", "/api/rooms/(\\d+)/delete/") { c, g ->
        if (!canEdit(c)) return@route error(403, "Нет прав", "forbidden")
        val r = room(c, g[0]) ?: return@route notFound()
        plans.remove(r.getLong("id"))
        delete("rooms", r.getLong("id"))
        ok()
    }
    route("POST", "/api/rooms/(\\d+)/plan/") { c, g ->
        if (!canEdit(c)) return@route error(403, "Нет прав", "forbidden")
        val r = room(c, g[0]) ?: return@route notFound()
        val file = c.files["plan"] ?: return@route error(400, "Нет файла плана", "plan")
        if (!isImage(file.bytes)) return@route error(400, "Нужна картинка PNG, JPEG или WebP", "plan")
        val id = r.getLong("id")
        plans[id] = file
        // Each upload gets its own address, so an image the app holds for the old one is not reused.
        val version = (r.optJSONObject("plan")?.optInt("version") ?: 0) + 1
        // The plan's w and h are taken from the form as sent, or 0 when absent, because this stub
        // never reads the uploaded image's own size.
        r.put("plan", JSONObject().put("w", c.param("w")?.toIntOrNull() ?: 0).put("h", c.param("h")?.toIntOrNull() ?: 0)
            .put("version", version).put("url", "/media/plans/$id-$version"))
        ok(JSONObject().put("room", roomOut(r)))
    }
    route("POST", "/api/rooms/(\\d+)/plan/delete/") { c, g ->
        if (!canEdit(c)) return@route error(403, "Нет прав", "forbidden")
        val r = room(c, g[0]) ?: return@route notFound()
        plans.remove(r.getLong("id"))
        r.remove("plan")
        ok(JSONObject().put("room", roomOut(r)))
    }
    route("GET", "/media/plans/(\\d+)-(\\d+)") { c, g ->
        val r = room(c, g[0]) ?: return@route notFound()
        val plan = r.optJSONObject("plan")?.takeIf { it.optInt("version").toString() == g[1] } ?: return@route notFound()
        plans[r.getLong("id")]?.let { return@route Reply(json = null, bytes = it.bytes, contentType = it.mime) }
        // A seeded plan: a plain image of the stated size in the stated colour.
        val image = BufferedImage(plan.getInt("w"), plan.getInt("h"), BufferedImage.TYPE_INT_RGB)
        val rgb = Integer.parseInt(plan.optString("color", "#DDE3EA").removePrefix("#"), 16)
        for (x in 0 until image.width) for (y in 0 until image.height) image.setRGB(x, y, rgb)
        val png = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        Reply(json = null, bytes = png, contentType = "image/png")
    }
    route("POST", "/api/rooms/(\\d+)/marks/") { c, g ->
        if (!canEdit(c)) return@route error(403, "Нет прав", "forbidden")
        val r = room(c, g[0]) ?: return@route notFound()
        val sent = JSONArray(c.param("marks") ?: "[]")
        val own = cameras(c).map { it.getLong("id") }.toSet()
        val marks = JSONArray()
        for (i in 0 until sent.length()) {
            val m = sent.getJSONObject(i)
            val cam = if (m.isNull("camera_id")) null else m.getLong("camera_id")
            if (cam != null && cam !in own) return@route error(400, "Камера не из этого аккаунта", "camera")
            marks.put(JSONObject().put("id", i + 1L).put("camera_id", cam ?: JSONObject.NULL).put("label", m.optString("label"))
                .put("x", m.getDouble("x").coerceIn(0.0, 1.0)).put("y", m.getDouble("y").coerceIn(0.0, 1.0)))
        }
        r.put("marks", marks)
        ok(JSONObject().put("room", roomOut(r)))
    }
}

/** PNG, JPEG or WebP, told by the file's first bytes. */
private fun isImage(b: ByteArray): Boolean {
    fun at(i: Int, vararg v: Int) = b.size >= i + v.size && v.indices.all { b[i + it].toInt() and 0xFF == v[it] }
    return at(0, 0x89, 0x50, 0x4E, 0x47) || at(0, 0xFF, 0xD8) || (at(0, 0x52, 0x49, 0x46, 0x46) && at(8, 0x57, 0x45, 0x42, 0x50))
}
