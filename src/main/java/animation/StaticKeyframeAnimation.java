package animation;

import androidx.annotation.Nullable;

import java.util.Collections;

import value.Keyframe;
import value.KeyframeCache;
import value.LottieValueCallback;

// Animation without keyframes whose value comes only from its value callback.
public class StaticKeyframeAnimation<K, A> extends BaseKeyframeAnimation<K, A> {

  private final A value;
  private final KeyframeCache<A> cache = new KeyframeCache<>();

  public StaticKeyframeAnimation(LottieValueCallback<A> valueCallback) {
    this(valueCallback, null);
  }

  public StaticKeyframeAnimation(LottieValueCallback<A> valueCallback, @Nullable A staticValue) {
    super(Collections.<Keyframe<K>>emptyList());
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

  @Override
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

  @Override
  A getValueAt(Keyframe<K> keyframe, float keyframeProgress) {
    return getValue();
  }
}
