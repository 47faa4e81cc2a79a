/*
 * Captures fourteen avatar-view arguments at construction. A later call that supplies only a
 * composer and a changed-flags value then runs MemberBotAvatarViewKt.memberBotAvatarViewCallback
 * with the full argument list.
 */
package dev.qualatia.companion.app.ui;

import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;
import dev.qualatia.companion.CollabBotAvatarConfig;
import kotlin.jvm.functions.Function2;

/**
 * A two-argument callback that passes the captured avatar arguments, then the composer and flags,
 * to MemberBotAvatarViewKt.memberBotAvatarViewCallback.
 */
public final class MemberBotAvatarCallback implements Function2 {
    /**
     * All fields are final and set only by the constructor, so each invoke call forwards the same
     * captured values.
     */
    public final CollabBotAvatarConfig config;
    public final float size;
    public final boolean flag0;
    public final boolean flag1;
    public final boolean flag2;
    /**
     * optionalFloat is a boxed Float and may be null, unlike size.
     */
    public final Float optionalFloat;
    public final boolean flag3;
    public final boolean flag4;
    public final boolean flag5;
    public final int intValue;
    public final Modifier modifier;
    public final int changed;
    public final int changed1;
    public final int defaults;

    /**
     * Stores each argument unchecked; a null config or modifier is kept as given.
     */
    public MemberBotAvatarCallback(CollabBotAvatarConfig config, float size, boolean flag0, boolean flag1, boolean flag2, Float optionalFloat, boolean flag3, boolean flag4, boolean flag5, int intValue, Modifier modifier, int changed, int changed1, int defaults) {
        this.config = config;
        this.size = size;
        this.flag0 = flag0;
        this.flag1 = flag1;
        this.flag2 = flag2;
        this.optionalFloat = optionalFloat;
        this.flag3 = flag3;
        this.flag4 = flag4;
        this.flag5 = flag5;
        this.intValue = intValue;
        this.modifier = modifier;
        this.changed = changed;
        this.changed1 = changed1;
        this.defaults = defaults;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object composer, Object changedFlags) {
        // Arguments go in constructor order, followed by the two invoke parameters. The casts
        // throw ClassCastException unless composer is a Composer or null and changedFlags is an
        // Integer or null. The target's result is returned as is.
        return MemberBotAvatarViewKt.memberBotAvatarViewCallback(this.config, this.size, this.flag0, this.flag1, this.flag2, this.optionalFloat, this.flag3, this.flag4, this.flag5, this.intValue, this.modifier, this.changed, this.changed1, this.defaults, (Composer) composer, (Integer) changedFlags);
    }
}
