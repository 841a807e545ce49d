/*
 * Forwards one kind of change event to a ConfigTarget, with kind choosing the event type and the
 * target method. Each branch first checks that the target is attached and drops the event
 * otherwise. Every target method is called with false as its last argument.
 */
package unnamed;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

import androidx.core.util.Consumer;

public final class ConfigChangeListener implements Consumer {
    /**
     * 0 handles a Configuration, 1 a trim-memory level, 2 a BooleanHolder passed to applyMode, and
     * any other value a BooleanHolder passed to applyBounds.
     */
    public final int kind;
    public final ConfigTarget target;

    public ConfigChangeListener(ConfigTarget configTarget, int kind) {
        this.kind = kind;
        this.target = configTarget;
    }

    @Override // androidx.core.util.Consumer
    public final void accept(Object obj) {
        ConfigTarget configTarget = this.target;
        switch (this.kind) {
            case 0: {
                // The Configuration object itself is not read; only the fact that a change
                // happened reaches the target.
                Configuration configuration = (Configuration) obj;
                if (configTarget.isAttached()) {
                    configTarget.applyConfiguration(false);
                }
                return;
            }
            case 1: {
                Integer level = (Integer) obj;
                // Only TRIM_MEMORY_COMPLETE triggers the low-memory handling; other levels are ignored.
                if (configTarget.isAttached() && level.intValue() == ComponentCallbacks2.TRIM_MEMORY_COMPLETE) {
                    configTarget.handleLowMemory(false);
                }
                return;
            }
            case 2: {
                BooleanHolder booleanHolder = (BooleanHolder) obj;
                if (configTarget.isAttached()) {
                    configTarget.applyMode(booleanHolder.value, false);
                }
                return;
            }
            default: {
                BooleanHolder paramHolder = (BooleanHolder) obj;
                if (configTarget.isAttached()) {
                    configTarget.applyBounds(paramHolder.value, false);
                }
                return;
            }
        }
    }
}
