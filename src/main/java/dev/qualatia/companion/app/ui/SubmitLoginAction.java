package dev.qualatia.companion.app.ui;

import androidx.compose.runtime.MutableState;
import androidx.compose.ui.focus.FocusManager;
import dev.qualatia.companion.app.CompanionModel;
import kotlin.jvm.functions.Function0;

/**
 * A no-argument callback that captures two flags, the focus manager, the model and six states.
 */
public final class SubmitLoginAction implements Function0 {
    public final boolean flag0;
    public final boolean flag1;
    public final FocusManager focusManager;
    public final CompanionModel model;
    public final MutableState state0;
    public final MutableState state1;
    public final MutableState state2;
    public final MutableState state3;
    public final MutableState state4;
    public final MutableState state5;

    public SubmitLoginAction(boolean flag0, boolean flag1, FocusManager focusManager, CompanionModel model, MutableState state0, MutableState state1, MutableState state2, MutableState state3, MutableState state4, MutableState state5) {
        this.flag0 = flag0;
        this.flag1 = flag1;
        this.focusManager = focusManager;
        this.model = model;
        this.state0 = state0;
        this.state1 = state1;
        this.state2 = state2;
        this.state3 = state3;
        this.state4 = state4;
        this.state5 = state5;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        // Arguments are positional, so their order must match the target's parameter order
        // exactly.
        return LoginScreenKt.$r8$lambda$kerJnoLKnfyxgJ_rmspeOsjIWIs(this.flag0, this.flag1, this.focusManager, this.model, this.state0, this.state1, this.state2, this.state3, this.state4, this.state5);
    }
}
