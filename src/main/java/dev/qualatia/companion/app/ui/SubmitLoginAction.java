/*
 * Wraps a call to LoginScreenKt.submitLogin as a Kotlin no-argument function value. The
 * constructor stores every argument, and invoke passes them all on unchanged and returns the
 * target's result.
 */
package dev.qualatia.companion.app.ui;

import androidx.compose.runtime.MutableState;
import androidx.compose.ui.focus.FocusManager;
import dev.qualatia.companion.app.CompanionModel;
import kotlin.jvm.functions.Function0;

/**
 * A no-argument callback that captures two flags, the focus manager, the model and six states.
 */
public final class SubmitLoginAction implements Function0 {
    /**
     * canSubmit and signingIn are primitive copies taken at construction, so invoke passes the
     * values they had then, even if the caller's flags change later.
     */
    public final boolean canSubmit;
    public final boolean signingIn;
    public final FocusManager focusManager;
    public final CompanionModel model;
    /**
     * The state holders are kept as references, so submitLogin gets the holders themselves and
     * sees their contents at invoke time.
     */
    public final MutableState agreed;
    public final MutableState mode;
    public final MutableState email;
    public final MutableState password;
    public final MutableState loginEmail;
    public final MutableState code;

    public SubmitLoginAction(boolean canSubmit, boolean signingIn, FocusManager focusManager, CompanionModel model, MutableState agreed, MutableState mode, MutableState email, MutableState password, MutableState loginEmail, MutableState code) {
        this.canSubmit = canSubmit;
        this.signingIn = signingIn;
        this.focusManager = focusManager;
        this.model = model;
        this.agreed = agreed;
        this.mode = mode;
        this.email = email;
        this.password = password;
        this.loginEmail = loginEmail;
        this.code = code;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        // Arguments are positional, so their order must match the target's parameter order
        // exactly.
        return LoginScreenKt.submitLogin(this.canSubmit, this.signingIn, this.focusManager, this.model, this.agreed, this.mode, this.email, this.password, this.loginEmail, this.code);
    }
}
