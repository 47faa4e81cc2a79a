/*
 * Renders the account sign-in form and passes every user action on to CompanionModel, while
 * progress, errors and code-resend timing come back in through UiState. LoginScreen keeps the
 * agreement flag, the chosen LoginMode and the typed fields in Compose state, and works out
 * whether a submit is allowed. It hands one submit lambda to both the button and the keyboard Done
 * action of the last field. The private composables draw the mode switch, the labelled input rows,
 * the send-code button with its countdown, the divider, the OAuth rows and the agreement line. Of
 * these, only the countdown keeps state of its own. submitLogin repeats the submit rule using
 * MutableState holders instead of delegated locals.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import dev.qualatia.companion.app.CompanionModel
import dev.qualatia.companion.app.R
import dev.qualatia.companion.app.UiState
import dev.qualatia.companion.app.ui.theme.QualatiaTheme

/* ──────────────────────────────────────────────────────────────────────────
 * LoginScreen — 账号登录入口：密码 / 验证码两种方式，外加 Google、GitHub OAuth
 * 与连接码配对入口。
 *
 * 状态：
 *  - state.accountSigningIn：按钮 loading
 *  - state.accountCodeSent / accountCodeResendAtMs：验证码已发送提示与重发倒计时
 *  - state.accountSendingCode：发送中
 *  - state.accountError：内联 error
 * ────────────────────────────────────────────────────────────────────────── */

@Composable
fun LoginScreen(
    state: UiState,
    model: CompanionModel,
    onPairWithCode: () -> Unit,
) {
    val colors = QualatiaTheme.colors
    val context = LocalContext.current
    val focus = LocalFocusManager.current
    // Remembered so the background click keeps one interaction source across recompositions; with
    // indication = null below, tapping empty space shows no ripple.
    val tapSource = remember { MutableInteractionSource() }

    // The agreement gates both the submit and the OAuth rows. It is saved across configuration
    // changes, so a ticked box survives a rotation.
    var agreed by rememberSaveable { mutableStateOf(false) }
    var mode by rememberSaveable { mutableStateOf(LoginMode.Password) }
    var email by rememberSaveable { mutableStateOf("") }
    // The password and the code use plain remember, not rememberSaveable, so unlike mode, agreed
    // and the identifiers they are empty again after a configuration change.
    var password by remember { mutableStateOf("") }
    // The code mode has its own identifier, separate from email, so switching modes leaves the
    // text typed in each mode untouched.
    var loginEmail by rememberSaveable { mutableStateOf("") }
    var code by remember { mutableStateOf("") }

    val signingIn = state.accountSigningIn
    // The password only needs isNotEmpty, while the identifiers and the code need a non-whitespace
    // character. For example, identifier "a" with password " " counts as submittable, but code " "
    // does not.
    val canSubmit = when (mode) {
        LoginMode.Password -> email.isNotBlank() && password.isNotEmpty()
        LoginMode.Code -> loginEmail.isNotBlank() && code.isNotBlank()
    }
    // All three conditions are checked again here because the keyboard Done action calls this
    // directly and skips the button's enabled flag. signingIn is not part of the button's enabled
    // value, so this check is what stops a second request while one is running.
    val submit = {
        if (agreed && canSubmit && !signingIn) {
            // Focus is dropped from the text field before the request goes out.
            focus.clearFocus()
            when (mode) {
                LoginMode.Password -> model.signInWithPassword(email, password)
                LoginMode.Code -> model.signInWithCode(loginEmail, code)
            }
        }
    }
    // The model gets a callback, and the screen only opens whatever URL the model passes to it in
    // the in-app browser. Provider handling stays in the model.
    val onOAuth = { provider: String ->
        model.startOAuthLogin(provider) { url -> context.openInAppBrowser(url) }
    }

    // clickable sits before the inset paddings, so a tap anywhere, inset areas included, clears
    // focus. The status bar, navigation bar and keyboard insets are applied before verticalScroll,
    // so the content scrolls inside the space they leave. The 28dp side padding belongs to the
    // scrolled content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.bg)
            .clickable(
                interactionSource = tapSource,
                indication = null,
                onClick = { focus.clearFocus() },
            )
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 28.dp, vertical = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Cancel appears only when profiles already exist. It is disabled while a sign-in is in
        // flight.
        if (state.profiles.isNotEmpty()) {
            Text(
                text = "取消",
                color = colors.accent,
                fontSize = 16.sp,
                modifier = Modifier
                    .align(Alignment.Start)
                    .clickable(enabled = !signingIn) { model.dismissAccountLogin() }
                    .padding(vertical = 4.dp),
            )
        }

        Spacer(Modifier.height(28.dp))
        BrandMark(size = 64.dp)
        Spacer(Modifier.height(14.dp))
        Text(
            text = "欢迎回来",
            color = colors.textPrimary,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            text = "登录你的 Nexora 账号",
            color = colors.textSecondary,
            fontSize = 14.sp,
        )

        Spacer(Modifier.height(24.dp))
        // ModeSwitch only reports the tapped mode; the saved value here is the one that decides
        // which inputs are drawn.
        ModeSwitch(mode = mode) { mode = it }
        Spacer(Modifier.height(16.dp))

        // 切换登录方式只替换输入区；邮箱 / 手机号 / 用户名放在同一个字段。
        when (mode) {
            LoginMode.Password -> {
                // LoginField sends the Next key to onDone, so here it moves focus down to the
                // password field.
                LoginField(
                    label = "邮箱 / 手机号 / 用户名",
                    value = email,
                    onValueChange = { email = it },
                    keyboardType = KeyboardType.Email,
                    imeAction = ImeAction.Next,
                    onDone = { focus.moveFocus(FocusDirection.Down) },
                )
                Spacer(Modifier.height(12.dp))
                // Done on the password field runs the same guarded submit as the button.
                LoginField(
                    label = "密码",
                    value = password,
                    onValueChange = { password = it },
                    keyboardType = KeyboardType.Password,
                    imeAction = ImeAction.Done,
                    onDone = submit,
                    transformation = PasswordVisualTransformation(),
                )
                // Opens the site's recovery page by relative path. It stays tappable whatever the
                // agreement and signing-in states are.
                Text(
                    text = "忘记密码",
                    color = colors.accent,
                    fontSize = 12.5.sp,
                    modifier = Modifier
                        .align(Alignment.End)
                        .clickable { context.openSitePage("/recover") }
                        .padding(top = 8.dp),
                )
            }

            LoginMode.Code -> {
                // The send-code button is enabled by a non-blank identifier alone; the agreement
                // checkbox does not gate it.
                LoginField(
                    label = "邮箱或手机号",
                    value = loginEmail,
                    onValueChange = { loginEmail = it },
                    keyboardType = KeyboardType.Email,
                    imeAction = ImeAction.Next,
                    onDone = { focus.moveFocus(FocusDirection.Down) },
                    trailing = {
                        SendCodeButton(
                            resendAtMs = state.accountCodeResendAtMs,
                            sending = state.accountSendingCode,
                            enabled = loginEmail.isNotBlank(),
                            onClick = { model.sendLoginCode(loginEmail) },
                        )
                    },
                )
                Spacer(Modifier.height(12.dp))
                LoginField(
                    label = "验证码",
                    value = code,
                    onValueChange = { code = it },
                    keyboardType = KeyboardType.Number,
                    imeAction = ImeAction.Done,
                    onDone = submit,
                )
                // The hint follows the model's accountCodeSent flag, not a local click, so it
                // shows or hides only when UiState changes.
                if (state.accountCodeSent) {
                    Text(
                        text = "验证码已发送，10 分钟内有效",
                        color = colors.textTertiary,
                        fontSize = 12.sp,
                        modifier = Modifier
                            .align(Alignment.Start)
                            .padding(top = 8.dp),
                    )
                }
            }
        }

        // Any non-null accountError is shown under the fields in both modes; nothing on this
        // screen clears it.
        state.accountError?.let { msg ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Rounded.Warning,
                    contentDescription = null,
                    modifier = Modifier.size(15.dp),
                    tint = colors.danger,
                )
                Text(text = msg, color = colors.danger, fontSize = 13.sp)
            }
        }

        Spacer(Modifier.height(20.dp))

        // enabled leaves out signingIn. During a request, the loading flag and submit's own guard
        // cover the in-flight case.
        PrimaryButton(
            text = "登录",
            onClick = submit,
            enabled = agreed && canSubmit,
            loading = signingIn,
        )

        Spacer(Modifier.height(20.dp))
        OrDivider()
        Spacer(Modifier.height(20.dp))

        // Both OAuth rows need the agreement and are disabled while a sign-in is running. The
        // provider string goes to the model unchanged.
        OAuthButton(
            label = "使用 Google 登录",
            iconRes = R.drawable.ic_brand_google,
            tint = Color.Unspecified,
            enabled = agreed && !signingIn,
            onClick = { onOAuth("google") },
        )
        Spacer(Modifier.height(10.dp))
        OAuthButton(
            label = "使用 GitHub 登录",
            iconRes = R.drawable.ic_brand_github,
            tint = colors.textPrimary,
            enabled = agreed && !signingIn,
            onClick = { onOAuth("github") },
        )

        Spacer(Modifier.height(20.dp))

        // 没账号 → 打开站点的 /register 注册页。
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "还没有账号？",
                color = colors.textSecondary,
                fontSize = 13.sp,
            )
            // Registration opens whatever the agreement state is.
            Text(
                text = "注册",
                color = colors.accent,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.clickable { context.openSitePage("/register") },
            )
        }

        Spacer(Modifier.height(12.dp))

        // Link taps pass relative site paths such as "/docs/privacy" straight to openSitePage.
        AgreementRow(
            checked = agreed,
            onCheckedChange = { agreed = it },
            onOpenLink = { context.openSitePage(it) },
        )

        Spacer(Modifier.height(16.dp))

        // Pairing ignores both agreed and signingIn, so it stays reachable during a running
        // sign-in.
        Text(
            text = "使用连接码配对",
            color = colors.textTertiary,
            fontSize = 13.sp,
            modifier = Modifier
                .clickable(onClick = onPairWithCode)
                .padding(horizontal = 12.dp, vertical = 8.dp),
        )
    }
}

/**
 * The sign-in submit of [LoginScreen] in the form SubmitLoginAction runs it:
 * the two flags are canSubmit and signingIn, the states agreed, mode, email, password, loginEmail
 * and code. It returns Unit as an object, as that lambda's invoke hands the result back.
 */
internal fun submitLogin(
    canSubmit: Boolean,
    signingIn: Boolean,
    focus: FocusManager,
    model: CompanionModel,
    agreed: MutableState<Boolean>,
    mode: MutableState<LoginMode>,
    email: MutableState<String>,
    password: MutableState<String>,
    loginEmail: MutableState<String>,
    code: MutableState<String>,
): Any {
    // Uses the same three-way gate as the submit lambda in LoginScreen, reading agreed and mode
    // through .value. If the gate fails, nothing is called.
    if (agreed.value && canSubmit && !signingIn) {
        focus.clearFocus()
        when (mode.value) {
            LoginMode.Password -> model.signInWithPassword(email.value, password.value)
            LoginMode.Code -> model.signInWithCode(loginEmail.value, code.value)
        }
    }
    // Unit is returned on both paths, so callers of the Any return type always receive the Unit
    // object.
    return Unit
}

/**
 * Draws one equal-width segment for each LoginMode entry, so a new enum entry adds a segment with
 * its label. The selected segment gets the thumb colour and the heavier weight. Tapping the
 * selected segment still calls onModeChange with the same value.
 */
@Composable
private fun ModeSwitch(mode: LoginMode, onModeChange: (LoginMode) -> Unit) {
    val colors = QualatiaTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(colors.segmentedTrack)
            .padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.Top,
    ) {
        LoginMode.entries.forEach { item ->
            val selected = item == mode
            Text(
                text = item.label,
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (selected) colors.segmentedThumb else Color.Transparent)
                    .clickable { onModeChange(item) }
                    .padding(vertical = 8.dp),
                color = if (selected) colors.textPrimary else colors.textSecondary,
                style = MaterialTheme.typography.labelLarge,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * A labelled single-line field inside a 48dp rounded box. The end padding shrinks from 14dp to 8dp
 * when a trailing slot is given, which pulls that content closer to the edge.
 */
@Composable
private fun LoginField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    keyboardType: KeyboardType,
    imeAction: ImeAction,
    onDone: () -> Unit,
    transformation: VisualTransformation = VisualTransformation.None,
    trailing: (@Composable () -> Unit)? = null,
) {
    val colors = QualatiaTheme.colors
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            text = label,
            color = colors.textSecondary,
            fontSize = 12.5.sp,
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp)
                .clip(shapeControl)
                .background(colors.card)
                .border(width = 0.75.dp, color = colors.stroke, shape = shapeControl)
                .padding(
                    start = 14.dp,
                    end = if (trailing != null) 8.dp else 14.dp,
                ),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The Next and Done keyboard actions both call onDone, so the caller decides what
            // happens. imeAction only picks which key the keyboard shows.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier.weight(1f),
                textStyle = TextStyle(color = colors.textPrimary, fontSize = 15.sp),
                cursorBrush = SolidColor(colors.accent),
                singleLine = true,
                visualTransformation = transformation,
                keyboardOptions = KeyboardOptions(
                    keyboardType = keyboardType,
                    imeAction = imeAction,
                ),
                keyboardActions = KeyboardActions(
                    onNext = { onDone() },
                    onDone = { onDone() },
                ),
            )
            trailing?.invoke()
        }
    }
}

/**
 * resendAtMs is compared with System.currentTimeMillis, so it is an absolute wall-clock deadline
 * in milliseconds. The button stays locked until that moment.
 */
@Composable
private fun SendCodeButton(
    resendAtMs: Long,
    sending: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val colors = QualatiaTheme.colors
    // The clock is held in state, so each update recomposes the label while the countdown runs.
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on resendAtMs, so a new deadline cancels the running loop and starts another. It
    // samples the clock every 250ms until the deadline passes, then ends. A deadline already in
    // the past, such as 0, ends it at once.
    androidx.compose.runtime.LaunchedEffect(resendAtMs) {
        now.longValue = System.currentTimeMillis()
        while (now.longValue < resendAtMs) {
            kotlinx.coroutines.delay(250)
            now.longValue = System.currentTimeMillis()
        }
    }
    // Rounds the remaining milliseconds up to whole seconds. 1500ms left gives (1500+999)/1000 = 2
    // and 1ms gives 1. Zero gives 999/1000 = 0, and negatives give 0 or are coerced to 0, so "0s"
    // never shows and the button unlocks exactly at the deadline.
    val leftSec = (((resendAtMs - now.longValue) + 999L) / 1000L).coerceAtLeast(0L)
    // A blank identifier, a send in progress or a running countdown each disables the tap.
    val clickable = enabled && !sending && leftSec == 0L
    Box(
        modifier = Modifier
            .clip(CircleShape)
            .background(if (clickable) colors.accent.copy(alpha = 0.14f) else colors.segmentedTrack)
            .clickable(enabled = clickable, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        // While a send is in progress, the spinner replaces the label, countdown included.
        if (sending) {
            CircularProgressIndicator(
                modifier = Modifier.size(14.dp),
                strokeWidth = 2.dp,
                color = colors.accent,
            )
        } else {
            // The countdown shows even when the identifier is blank. tnum selects tabular digits,
            // so the width does not jump as the seconds change.
            Text(
                text = if (leftSec > 0) "${leftSec}s 后重发" else "发送验证码",
                color = if (clickable) colors.accent else colors.textTertiary,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                style = TextStyle(fontFeatureSettings = "tnum"),
            )
        }
    }
}

/**
 * Two weight-1 dividers share the leftover width equally around the centred label.
 */
@Composable
private fun OrDivider() {
    val colors = QualatiaTheme.colors
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        HorizontalDivider(
            modifier = Modifier.weight(1f),
            color = colors.hairline,
        )
        Text(
            text = "或",
            color = colors.textTertiary,
            fontSize = 12.sp,
            modifier = Modifier.padding(horizontal = 12.dp),
        )
        HorizontalDivider(
            modifier = Modifier.weight(1f),
            color = colors.hairline,
        )
    }
}

/**
 * Disabled rows are drawn at half opacity and stop taking clicks. clickable comes after clip, so
 * the ripple stays inside the rounded shape.
 */
@Composable
private fun OAuthButton(
    label: String,
    @androidx.annotation.DrawableRes iconRes: Int,
    tint: Color,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val colors = QualatiaTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .alpha(if (enabled) 1f else 0.5f)
            .clip(shapeControl)
            .background(colors.card)
            .border(width = 0.75.dp, color = colors.stroke, shape = shapeControl)
            .clickable(enabled = enabled, onClick = onClick),
        horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // When the tint is Color.Unspecified, Compose's Icon applies no tint, so the Google row
        // keeps its drawable's own colours; the GitHub row is tinted with the primary text colour.
        Icon(
            painter = androidx.compose.ui.res.painterResource(id = iconRes),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = tint,
        )
        Text(
            text = label,
            color = colors.textPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * Only the checkbox changes checked. The two link spans in the sentence open documents and leave
 * the agreement as it is.
 */
@Composable
private fun AgreementRow(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    onOpenLink: (String) -> Unit,
) {
    val colors = QualatiaTheme.colors
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = CheckboxDefaults.colors(
                checkedColor = colors.accent,
                uncheckedColor = colors.textTertiary,
                checkmarkColor = colors.onAccent,
            ),
        )
        // Each link annotation calls onOpenLink with a relative path. Text handles taps on the
        // link ranges only, so tapping the plain words does nothing.
        val annotated = buildAnnotatedString {
            append("我已阅读并同意")
            val linkStyles = TextLinkStyles(style = SpanStyle(color = colors.accent))
            withLink(
                LinkAnnotation.Clickable(
                    tag = "terms",
                    linkInteractionListener = LinkInteractionListener {
                        onOpenLink("/docs/service")
                    },
                    styles = linkStyles,
                ),
            ) { append("《用户协议》") }
            append("和")
            withLink(
                LinkAnnotation.Clickable(
                    tag = "privacy",
                    linkInteractionListener = LinkInteractionListener {
                        onOpenLink("/docs/privacy")
                    },
                    styles = linkStyles,
                ),
            ) { append("《隐私政策》") }
        }
        Text(
            text = annotated,
            color = colors.textSecondary,
            fontSize = 12.5.sp,
        )
    }
}
