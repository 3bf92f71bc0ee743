package unnamed

/** Joins a base URL and a path with exactly one "/" between them. */
object UrlBuilder {
    fun join(base: String, path: String): String = base.trimEnd('/') + "/" + path.trimStart('/')

    fun build(base: String, path: String): String = join(base, path)
}
