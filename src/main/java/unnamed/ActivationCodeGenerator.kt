package unnamed

/** A new code for the user to enter on the provider's side to activate this device. */
object ActivationCodeGenerator {
    fun generate(): String = (1..6).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("")
}
