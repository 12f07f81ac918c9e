package animation;

import androidx.annotation.Nullable;

import com.airbnb.lottie.animation.keyframe.ValueCallbackKeyframeAnimation;
import com.airbnb.lottie.value.Keyframe;
import com.airbnb.lottie.value.LottieValueCallback;

// Animation without keyframes whose value comes only from its value callback.
public class StaticKeyframeAnimation<K, A> extends ValueCallbackKeyframeAnimation<K, A> {

  private final A value;

  public StaticKeyframeAnimation(LottieValueCallback<A> valueCallback) {
    this(valueCallback, null);
  }

  public StaticKeyframeAnimation(LottieValueCallback<A> valueCallback, @Nullable A staticValue) {
    super(valueCallback, staticValue);
    setValueCallback(valueCallback);
    this.value = staticValue;
  }

  @Override
  public void notifyListeners() {
    // Only notify once a value callback is set.
    if (valueCallback != null) {
      super.notifyListeners();
    }
  }

  @Override
  public void setProgress(float progress) {
    // Only stores the raw progress; there are no keyframes to update.
    this.progress = progress;
  }

  float getStartProgress() {
    return 1f;
  }

  /**
   * Requires a value callback, since it is dereferenced unconditionally. The static value serves
   * as both start and end, and the raw progress fills all three progress arguments.
   */
  @Override
  public A getValue() {
    return valueCallback.getValueInternal(0, 0, value, value, getProgress(), getProgress(), getProgress());
  }

  A getValueAt(Keyframe<K> keyframe, float keyframeProgress) {
    return getValue();
  }
}
