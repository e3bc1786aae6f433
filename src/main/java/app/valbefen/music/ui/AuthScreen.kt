/*
 * Draws a two-step sign-in card: first an email entry step, then a six-digit code step. It sits
 * over a themed background image and has a theme toggle in its header. AuthScreen keeps no sign-in
 * state of its own: it reads everything from AuthUiState and reports every user action through
 * callbacks, then picks EmailStepContent or OtpStepContent from authState.step. Both steps
 * normalise the email by trimming and lower-casing it with Locale.ROOT, so the address the user
 * checks matches the one on screen. AuthAlertBanner is shared by both steps for error and info
 * messages, and formatCooldown turns the second counters from state into the countdown labels.
 */
package app.valbefen.music.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Email
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.valbefen.music.R
import app.valbefen.music.theme.LocalValbefenColors
import app.valbefen.music.theme.ThemeMorphIcon
import java.util.Locale
import kotlin.math.roundToInt

private val EMAIL_RE = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")

/**
 * Formats a second count as zero-padded minutes and seconds. For example, 125 gives "02:05" and 0
 * gives "00:00". Negative input is clamped to 0 first, so a counter that overshoots still shows
 * "00:00". Minutes are not capped, so 6000 gives "100:00".
 */
private fun formatCooldown(sec: Int): String {
    val s = sec.coerceAtLeast(0)
    return "%02d:%02d".format(s / 60, s % 60)
}

/**
 * The card's content depends only on authState.step, so the parent moves between steps by changing
 * state, and this function redraws to match. isDark selects the background image and several
 * accent colours, and the theme toggle only reports a tap through onRequestThemeToggle.
 */
@Composable
fun AuthScreen(
    isDark: Boolean,
    authState: AuthUiState,
    onRequestThemeToggle: (Offset) -> Unit,
    onEmailChanged: (String) -> Unit,
    onSubmitEmail: () -> Unit,
    onOtpChanged: (String) -> Unit,
    onEditEmail: () -> Unit,
    onResendCode: () -> Unit,
) {
    val colors = LocalValbefenColors.current
    val focusManager = LocalFocusManager.current
    // Holds the centre of the theme toggle in root coordinates. The layout callback refreshes it
    // and the click reads it, so the click always gets the position from the latest layout pass.
    val themeCenter = remember { mutableStateOf(Offset.Zero) }

    // canvasBg sits beneath the full-screen image and shows wherever the image leaves transparent
    // pixels.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.canvasBg),
    ) {
        // ContentScale.Crop fills the whole screen at any aspect ratio by cutting off the edges
        // instead of letterboxing.
        Image(
            painter = painterResource(if (isDark) R.drawable.auth_bg_dark else R.drawable.auth_bg_light),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )

        // The status bar, navigation bar and IME insets are applied before centring, so the card
        // stays centred in the space left above the on-screen keyboard and does not slide under
        // it.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .imePadding()
                .padding(horizontal = 16.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The card surface is slightly translucent, 0.90 alpha in dark mode and 0.92 in light,
            // so the background image shows faintly through it.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(20.dp))
                    .background(colors.surface.copy(alpha = if (isDark) 0.90f else 0.92f))
                    .border(1.dp, colors.borderStrong, RoundedCornerShape(20.dp))
                    .padding(horizontal = 18.dp, vertical = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The logo row and the toggle are stacked in one Box with separate alignments.
                // This keeps the logo centred on the full card width no matter how wide the toggle
                // is.
                Box(Modifier.fillMaxWidth()) {
                    Row(
                        modifier = Modifier.align(Alignment.Center),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(
                            modifier = Modifier
                                .size(34.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .background(
                                    Brush.linearGradient(
                                        listOf(colors.brandGradStart, colors.brandGradMid, colors.brandGradEnd),
                                    ),
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            Image(
                                painter = painterResource(R.drawable.ic_valbefen_mark),
                                contentDescription = "Valbefen",
                                modifier = Modifier.size(26.dp),
                                contentScale = ContentScale.Fit,
                            )
                        }
                        Spacer(Modifier.width(10.dp))
                        // The brand word is split into two spans. The first letter uses the
                        // primary colour (primaryLight in dark mode), and the rest uses the normal
                        // text colour.
                        Text(
                            text = buildAnnotatedString {
                                withStyle(
                                    SpanStyle(
                                        color = if (isDark) colors.primaryLight else colors.primary,
                                        fontWeight = FontWeight.Bold,
                                    ),
                                ) { append("V") }
                                withStyle(
                                    SpanStyle(
                                        color = colors.textPrimary,
                                        fontWeight = FontWeight.Bold,
                                    ),
                                ) { append("albefen") }
                            },
                            fontSize = 22.sp,
                            letterSpacing = (-0.4).sp,
                        )
                    }
                    // onGloballyPositioned comes before clip and border, so it measures the full
                    // 38 dp box. For example, a box placed at root (300, 40) with a 38 px size
                    // yields a centre of (319, 59).
                    Box(
                        modifier = Modifier
                            .align(Alignment.CenterEnd)
                            .size(38.dp)
                            .onGloballyPositioned { coords ->
                                val pos = coords.positionInRoot()
                                themeCenter.value = Offset(
                                    pos.x + coords.size.width / 2f,
                                    pos.y + coords.size.height / 2f,
                                )
                            }
                            .clip(RoundedCornerShape(10.dp))
                            .background(colors.surfaceSoft)
                            .border(1.dp, colors.border, RoundedCornerShape(10.dp))
                            .clickable { onRequestThemeToggle(themeCenter.value) },
                        contentAlignment = Alignment.Center,
                    ) {
                        ThemeMorphIcon(
                            toggled = isDark,
                            tint = colors.textPrimary,
                            iconSize = 19.dp,
                        )
                    }
                }

                Spacer(Modifier.height(22.dp))

                // Any step other than AuthStep.EMAIL gets the code-step title and subtitle,
                // matching the if/else that picks the step content below.
                Text(
                    text = if (authState.step == AuthStep.EMAIL) "Вход в Valbefen" else "Введите код из письма",
                    color = colors.textPrimary,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    text = if (authState.step == AuthStep.EMAIL) {
                        "Укажите почту — отправим код"
                    } else {
                        "Отправили код на указанную почту"
                    },
                    color = colors.textSecondary,
                    fontSize = 13.5.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 19.sp,
                )

                Spacer(Modifier.height(20.dp))

                // The submit lambda clears focus before calling onSubmitEmail, which hides the
                // keyboard as the request starts; this works for both the button and the IME Done
                // action.
                if (authState.step == AuthStep.EMAIL) {
                    EmailStepContent(
                        email = authState.email,
                        loading = authState.isLoading,
                        step1WaitLeft = authState.step1WaitLeft,
                        error = authState.error,
                        onEmailChanged = onEmailChanged,
                        onSubmit = {
                            focusManager.clearFocus()
                            onSubmitEmail()
                        },
                    )
                } else {
                    // The email is trimmed and lower-cased here so the address shown matches what
                    // EmailStepContent validated, even though the raw state may still hold
                    // surrounding spaces.
                    OtpStepContent(
                        email = authState.email.trim().lowercase(Locale.ROOT),
                        otp = authState.otp,
                        loading = authState.isLoading,
                        cooldownLeft = authState.cooldownLeft,
                        codeExhausted = authState.codeExhausted,
                        shakeKey = authState.otpShakeCounter,
                        error = authState.error,
                        info = authState.info,
                        onOtpChanged = onOtpChanged,
                        onEditEmail = onEditEmail,
                        onResendCode = onResendCode,
                    )
                }

                Spacer(Modifier.height(18.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        imageVector = Icons.Rounded.Info,
                        contentDescription = null,
                        tint = colors.textFaint,
                        modifier = Modifier.size(13.dp),
                    )
                    Spacer(Modifier.width(4.dp))
                    // One line, no soft wrap and negative letter spacing keep this footer hint on
                    // a single line on narrow cards.
                    Text(
                        text = "Если аккаунта нет — он создастся автоматически",
                        color = colors.textFaint,
                        fontSize = 10.sp,
                        letterSpacing = (-0.25).sp,
                        maxLines = 1,
                        softWrap = false,
                    )
                }
            }
        }
    }
}

/**
 * Renders the email input and submit button. Submission is blocked while a request is loading,
 * while a step1WaitLeft wait is running, or while the trimmed, lower-cased email fails EMAIL_RE.
 * The email field and its button both use the same btnDisabled flag, so the IME Done key and a
 * button tap follow the same rule.
 */
@Composable
private fun EmailStepContent(
    email: String,
    loading: Boolean,
    step1WaitLeft: Int,
    error: String?,
    onEmailChanged: (String) -> Unit,
    onSubmit: () -> Unit,
) {
    val colors = LocalValbefenColors.current
    // Local focus flag. It drives the border colour, the border width and the leading icon tint.
    val focused = remember { mutableStateOf(false) }
    // Validation runs on a normalised copy, so stray leading or trailing spaces do not make an
    // otherwise valid address fail.
    val trimmed = email.trim().lowercase(Locale.ROOT)
    val emailValid = EMAIL_RE.matches(trimmed)
    // Any one of the three conditions disables submission. For example, a valid email with
    // step1WaitLeft = 30 stays disabled until the counter reaches 0.
    val btnDisabled = loading || step1WaitLeft > 0 || !emailValid
    // Animates the border between the primary colour when focused and the plain border colour when
    // not, over 160 ms.
    val borderColor by animateColorAsState(
        targetValue = if (focused.value) colors.primary else colors.border,
        animationSpec = tween(160),
        label = "authEmailBorder",
    )

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(if (colors.isDark) colors.surfaceSoft else colors.canvasBg)
            .border(
                width = if (focused.value) 1.5.dp else 1.dp,
                color = borderColor,
                shape = RoundedCornerShape(12.dp),
            )
            .padding(horizontal = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Rounded.Email,
            contentDescription = null,
            tint = if (focused.value) colors.primary else colors.textFaint,
            modifier = Modifier.size(19.dp),
        )
        Spacer(Modifier.width(10.dp))
        // The placeholder and the text field share one Box, so the placeholder is drawn in the
        // same spot as the text and is only composed while the email is empty.
        Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            if (email.isEmpty()) {
                Text(
                    text = "you@example.com",
                    color = colors.textFaint,
                    fontSize = 15.sp,
                    maxLines = 1,
                )
            }
            BasicTextField(
                value = email,
                onValueChange = { onEmailChanged(it.lowercase(Locale.ROOT)) },
                modifier = Modifier
                    .fillMaxWidth()
                    .onFocusChanged { focused.value = it.isFocused },
                enabled = !loading,
                singleLine = true,
                textStyle = TextStyle(
                    color = colors.textPrimary,
                    fontSize = 15.sp,
                ),
                cursorBrush = SolidColor(colors.primary),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Email,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(
                    onDone = { if (emailValid && !btnDisabled) onSubmit() },
                ),
            )
        }
        // The clear button is hidden while loading, matching the disabled field. Tapping it sends
        // an empty string through onEmailChanged, which also brings the placeholder back.
        if (email.isNotEmpty() && !loading) {
            Box(
                modifier = Modifier
                    .size(24.dp)
                    .clip(CircleShape)
                    .background(colors.segBadge)
                    .clickable { onEmailChanged("") },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Rounded.Close,
                    contentDescription = "Очистить",
                    tint = colors.textSecondary,
                    modifier = Modifier.size(14.dp),
                )
            }
        }
    }

    // Blank or null errors show nothing, so a whitespace-only message does not produce an empty
    // banner.
    if (!error.isNullOrBlank()) {
        Spacer(Modifier.height(10.dp))
        AuthAlertBanner(message = error, isError = true)
    }

    Spacer(Modifier.height(14.dp))

    // A disabled button keeps its shape but drops to 0.42 alpha, and its click handler is turned
    // off rather than guarded inside onSubmit.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(
                if (btnDisabled) colors.primary.copy(alpha = 0.42f)
                else colors.primary,
            )
            .clickable(enabled = !btnDisabled, onClick = onSubmit),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The order of checks sets the label priority: loading beats the wait countdown, and the
        // countdown beats the normal label. An invalid email with no wait shows the normal label
        // on a dimmed, disabled button.
        when {
            loading -> {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = Color.White,
                    strokeWidth = 2.dp,
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    text = "Отправляем…",
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // The countdown label is built from step1WaitLeft through formatCooldown, so 75
            // seconds reads as "01:15".
            step1WaitLeft > 0 -> {
                Icon(
                    imageVector = Icons.Rounded.Schedule,
                    contentDescription = null,
                    tint = Color.White,
                    modifier = Modifier.size(17.dp),
                )
                Spacer(Modifier.width(7.dp))
                Text(
                    text = "Подождите ${formatCooldown(step1WaitLeft)}",
                    color = Color.White,
                    fontSize = 14.5.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            else -> {
                Icon(
                    imageVector = Icons.AutoMirrored.Rounded.Send,
                    contentDescription = null,
                    tint = Color.White,
                    modifier = Modifier.size(17.dp),
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    text = "Получить код",
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

/**
 * Shows the confirmed email with an edit button, six code cells fed by one hidden text field,
 * banners, a status line and a resend button. Each rise in shakeKey plays a horizontal shake with
 * error colours and then restores focus. codeExhausted locks code input but leaves resend governed
 * only by cooldownLeft and loading.
 */
@Composable
private fun OtpStepContent(
    email: String,
    otp: String,
    loading: Boolean,
    cooldownLeft: Int,
    codeExhausted: Boolean,
    shakeKey: Int,
    error: String?,
    info: String?,
    onOtpChanged: (String) -> Unit,
    onEditEmail: () -> Unit,
    onResendCode: () -> Unit,
) {
    val colors = LocalValbefenColors.current
    // One FocusRequester links the hidden field, the tap target over the cells and both effects,
    // so all three can reopen the keyboard on the same field.
    val requester = remember { FocusRequester() }
    // Horizontal pixel offset for the shake. It always settles back at 0 after the last step.
    val shakeOffset = remember { Animatable(0f) }
    // True only while a shake is running. It switches the cells to error border, fill and text
    // colours.
    val isErrorVisual = remember { mutableStateOf(false) }

    // Requests focus once when the step first appears, so the numeric keyboard opens without a
    // tap. runCatching absorbs the exception requestFocus throws if the requester is not yet
    // attached.
    LaunchedEffect(Unit) {
        runCatching { requester.requestFocus() }
    }

    // The effect restarts whenever shakeKey changes, and a change during a shake cancels the
    // running one and starts over. Values of zero or below return at once, so a counter starting
    // at 0 does not shake on entry.
    LaunchedEffect(shakeKey) {
        if (shakeKey <= 0) return@LaunchedEffect
        isErrorVisual.value = true
        // Seven 52 ms steps shrink from 14 px to 0, giving about 364 ms of shake that ends back at
        // rest.
        val steps = listOf(-14f, 14f, -10f, 10f, -6f, 6f, 0f)
        for (target in steps) {
            shakeOffset.animateTo(target, animationSpec = tween(52))
        }
        // Error colours are cleared only after the animation ends, and focus is then requested
        // again so the user can retype straight away.
        isErrorVisual.value = false
        runCatching { requester.requestFocus() }
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(colors.surfaceSoft)
            .border(1.dp, colors.border, RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Rounded.Email,
            contentDescription = null,
            tint = colors.primary,
            modifier = Modifier.size(17.dp),
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = email,
            modifier = Modifier.weight(1f),
            color = colors.textPrimary,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Editing the email is disabled while loading, so the user cannot leave the step during a
        // code check.
        Box(
            modifier = Modifier
                .size(30.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(colors.surface)
                .border(1.dp, colors.border, RoundedCornerShape(8.dp))
                .clickable(enabled = !loading, onClick = onEditEmail),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Rounded.Edit,
                contentDescription = "Изменить почту",
                tint = colors.textSecondary,
                modifier = Modifier.size(15.dp),
            )
        }
    }

    Spacer(Modifier.height(18.dp))

    val interaction = remember { MutableInteractionSource() }
    // Code entry is allowed only when nothing is loading and the code has not been exhausted. This
    // one flag enables the hidden field, and the same two conditions guard the tap handler and
    // onValueChange.
    val hiddenFieldEnabled = !loading && !codeExhausted

    // The shake offset moves the hidden field and the cells together as one block.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .offset { IntOffset(shakeOffset.value.roundToInt(), 0) },
        contentAlignment = Alignment.Center,
    ) {
        // Invisible field that receives the keyboard input for the code cells
        BasicTextField(
            value = otp,
            onValueChange = { raw ->
                if (!loading && !codeExhausted) {
                    // Non-digits are dropped and the result is capped at six characters, so a
                    // paste such as "12-34 567" becomes "123456". The guard repeats the enabled
                    // check so no edit reaches state while input is locked.
                    onOtpChanged(raw.filter { it.isDigit() }.take(6))
                }
            },
            modifier = Modifier
                .focusRequester(requester)
                .size(1.dp)
                .alpha(0f),
            enabled = hiddenFieldEnabled,
            singleLine = true,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Number,
                imeAction = ImeAction.Done,
            ),
        )

        // The whole row is one tap target with no ripple. It only moves focus to the hidden field,
        // so tapping any cell reopens the keyboard without selecting that cell.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    interactionSource = interaction,
                    indication = null,
                    onClick = {
                        if (!loading && !codeExhausted) {
                            runCatching { requester.requestFocus() }
                        }
                    },
                ),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Cells are a pure view of otp: cell i shows the i-th digit or nothing, so the count
            // is always six whatever the string length.
            repeat(6) { i ->
                val ch = otp.getOrNull(i)?.toString().orEmpty()
                // The active cell is the next empty one, at index otp.length. When all six digits
                // are filled, the last cell stays highlighted. For example, "123" highlights cell
                // 3 and "123456" highlights cell 5. No cell is active while loading or exhausted.
                val isActive = !loading && !codeExhausted &&
                    (i == otp.length || (otp.length == 6 && i == 5))
                // Border priority runs from error, to exhausted (plain), to active (primary), to
                // filled (primaryBorder), to empty (plain). So during a shake every cell turns
                // red, including the active one.
                val borderColor = when {
                    isErrorVisual.value -> colors.error
                    codeExhausted -> colors.border
                    isActive -> colors.primary
                    ch.isNotEmpty() -> colors.primaryBorder
                    else -> colors.border
                }
                // Fill priority is error, then filled, then empty. Empty cells match the email
                // field's background choice for the theme.
                val fill = when {
                    isErrorVisual.value -> colors.errorSoft
                    ch.isNotEmpty() -> colors.primarySoft
                    else -> if (colors.isDark) colors.surfaceSoft else colors.canvasBg
                }
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(54.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(fill)
                        .border(
                            width = if (isActive || isErrorVisual.value) 1.5.dp else 1.dp,
                            color = borderColor,
                            shape = RoundedCornerShape(12.dp),
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = ch,
                        color = when {
                            isErrorVisual.value -> colors.error
                            else -> colors.textPrimary
                        },
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace,
                    )
                }
            }
        }
    }

    // An error takes precedence over info, so at most one banner is shown.
    if (!error.isNullOrBlank()) {
        Spacer(Modifier.height(12.dp))
        AuthAlertBanner(message = error, isError = true)
    } else if (!info.isNullOrBlank()) {
        Spacer(Modifier.height(12.dp))
        AuthAlertBanner(message = info, isError = false)
    }

    Spacer(Modifier.height(12.dp))

    // While loading, the code-validity hint is replaced by a progress row.
    if (loading) {
        Row(
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = colors.primary,
                strokeWidth = 2.dp,
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = "Проверяем код…",
                color = colors.textSecondary,
                fontSize = 13.sp,
            )
        }
    } else {
        Text(
            text = "Код действует 10 минут. Проверьте также папку «Спам».",
            color = colors.textFaint,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
        )
    }

    Spacer(Modifier.height(14.dp))

    // Resend depends only on the cooldown and loading, so it stays available after the code is
    // exhausted. A cooldownLeft of zero or below counts as expired.
    val resendAvailable = cooldownLeft <= 0 && !loading

    // When the cooldown is running, the button switches to neutral colours and its click is
    // disabled rather than checked inside onResendCode.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .clip(RoundedCornerShape(11.dp))
            .background(if (resendAvailable) colors.primarySoft else colors.surfaceSoft)
            .border(
                width = 1.dp,
                color = if (resendAvailable) colors.primaryBorder else colors.border,
                shape = RoundedCornerShape(11.dp),
            )
            .clickable(enabled = resendAvailable, onClick = onResendCode),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = if (resendAvailable) Icons.AutoMirrored.Rounded.Send else Icons.Rounded.Schedule,
            contentDescription = null,
            tint = if (resendAvailable) colors.primaryText else colors.textFaint,
            modifier = Modifier.size(16.dp),
        )
        Spacer(Modifier.width(7.dp))
        // The countdown comes from formatCooldown. For example, cooldownLeft = 45 reads "00:45",
        // and the label switches to the resend text once the value reaches 0.
        Text(
            text = if (resendAvailable) {
                "Отправить код повторно"
            } else {
                "Повторить через ${formatCooldown(cooldownLeft)}"
            },
            color = if (resendAvailable) colors.primaryText else colors.textSecondary,
            fontSize = 13.5.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Background, text and border colours are chosen together from isError, so a banner always uses
 * either the full error palette or the full primary palette. Callers skip it for null or blank
 * messages.
 */
@Composable
private fun AuthAlertBanner(message: String, isError: Boolean) {
    val colors = LocalValbefenColors.current
    val bg = if (isError) colors.errorSoft else colors.primarySoft
    val fg = if (isError) colors.error else colors.primaryText
    val border = if (isError) colors.errorBorder else colors.primaryBorder

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(bg)
            .border(1.dp, border, RoundedCornerShape(10.dp))
            .padding(horizontal = 12.dp, vertical = 9.dp),
    ) {
        Text(
            text = message,
            color = fg,
            fontSize = 12.5.sp,
            lineHeight = 17.sp,
        )
    }
}
