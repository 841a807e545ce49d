package unnamed;

import java.util.HashMap;

/** A slider with several thumbs; dispatchValueChanged records the value of the thumb at index. */
public class SliderView extends D2 {
    public final HashMap<Integer, Float> values = new HashMap<>();

    public static void dispatchValueChanged(SliderView slider, int index, float value) {
        slider.values.put(index, value);
    }
}
