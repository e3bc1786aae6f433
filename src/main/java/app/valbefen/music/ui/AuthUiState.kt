/*
 * Holds the sign-in screen state. Defaults give the EMAIL step with empty fields, nothing loading,
 * no errors and no countdowns running.
 */
package app.valbefen.music.ui

data class AuthUiState(
    val step: AuthStep = AuthStep.EMAIL,
    val email: String = "",
    val otp: String = "",
    val isLoading: Boolean = false,
    val cooldownLeft: Int = 0,
    val step1WaitLeft: Int = 0,
    val codeExhausted: Boolean = false,
    /** Увеличивается при ошибке OTP — Compose дёргает поле кода. */
    val otpShakeCounter: Int = 0,
    val error: String? = null,
    val info: String? = null,
)
