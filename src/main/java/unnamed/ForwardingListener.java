package unnamed;

public final class ForwardingListener extends DelegatingListener {
    public final SliderView this$0;

    public ForwardingListener(SliderView sliderView) {
        super(sliderView);
        this.this$0 = sliderView;
    }

    @Override // unnamed.DelegatingListener
    public final void onValueChanged(int i, float f) {
        // Forwards to the slider's static dispatcher, passing the owning slider first.
        SliderView.dispatchValueChanged(this.this$0, i, f);
    }
}
