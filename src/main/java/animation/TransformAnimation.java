/*
 * Turns a layer's animatable transform into live keyframe animations and composes their current
 * values into one Android Matrix. The constructor builds one animation per property present in the
 * model; callers then register them with a layer and a listener, drive them all through
 * setProgress, and read the result from getMatrix or, for repeated copies, getMatrixForRepeater.
 * Value callbacks can override single properties, creating callback-only animations where the
 * model had none. Both matrix methods reset and return the same Matrix instance, so a result holds
 * only until the next call to either.
 */
package animation;

import android.graphics.Matrix;
import android.graphics.PointF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;

import com.airbnb.lottie.LottieProperty;
import com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation;
import com.airbnb.lottie.animation.keyframe.FloatKeyframeAnimation;
import com.airbnb.lottie.model.animatable.AnimatableTransform;
import com.airbnb.lottie.model.layer.BaseLayer;
import com.airbnb.lottie.value.Keyframe;
import com.airbnb.lottie.value.LottieValueCallback;
import com.airbnb.lottie.value.ScaleXY;

public class TransformAnimation {

  /**
   * Opacity is an integer animation, unlike start and end opacity which yield floats; a
   * callback-created opacity starts at 100.
   */
  @NonNull private BaseKeyframeAnimation<Integer, Integer> opacity;
  @Nullable private BaseKeyframeAnimation<?, Float> startOpacity;
  @Nullable private BaseKeyframeAnimation<?, Float> endOpacity;

  @NonNull private BaseKeyframeAnimation<PointF, PointF> anchorPoint;
  @NonNull private BaseKeyframeAnimation<?, PointF> position;
  @NonNull private BaseKeyframeAnimation<ScaleXY, ScaleXY> scale;
  @Nullable private FloatKeyframeAnimation skew;
  @Nullable private FloatKeyframeAnimation skewAngle;
  @NonNull private BaseKeyframeAnimation<Float, Float> rotation;

  /**
   * Reused for every result of getMatrix and getMatrixForRepeater instead of allocating a matrix
   * per call.
   */
  private final Matrix matrix = new Matrix();
  // Used for skew matrix
  private final Matrix rotationMatrix;
  private final Matrix skewMatrix;
  private final Matrix skewRotationMatrix;

  /**
   * Scratch buffer of nine values in Android Matrix order, refilled before each of the three skew
   * matrices is set.
   */
  private final float[] matrixValues;

  /**
   * Each property animation is created only when the model supplies it and is otherwise null; the
   * skew helpers are allocated only when a skew exists, since getMatrix uses them only inside its
   * skew branch.
   */
  public TransformAnimation(AnimatableTransform transform) {
    anchorPoint = transform.getAnchorPoint() == null ? null : transform.getAnchorPoint().createAnimation();
    position = transform.getPosition() == null ? null : transform.getPosition().createAnimation();
    scale = transform.getScale() == null ? null : transform.getScale().createAnimation();
    rotation = transform.getRotation() == null ? null : transform.getRotation().createAnimation();
    skew = transform.getSkew() == null ? null : (FloatKeyframeAnimation) transform.getSkew().createAnimation();
    if (skew != null) {
      rotationMatrix = new Matrix();
      skewMatrix = new Matrix();
      skewRotationMatrix = new Matrix();
      matrixValues = new float[9];
    } else {
      rotationMatrix = null;
      skewMatrix = null;
      skewRotationMatrix = null;
      matrixValues = null;
    }
    skewAngle = transform.getSkewAngle() == null ? null : (FloatKeyframeAnimation) transform.getSkewAngle().createAnimation();

    if (transform.getOpacity() != null) {
      opacity = transform.getOpacity().createAnimation();
    }
    if (transform.getStartOpacity() != null) {
      startOpacity = transform.getStartOpacity().createAnimation();
    } else {
      startOpacity = null;
    }
    if (transform.getEndOpacity() != null) {
      endOpacity = transform.getEndOpacity().createAnimation();
    } else {
      endOpacity = null;
    }
  }

  /**
   * Zeroes all nine entries so each skew matrix starts from a blank buffer rather than the
   * previous matrix's values.
   */
  private void resetMatrixValues() {
    for (int i = 0; i < 9; i++) {
      matrixValues[i] = 0;
    }
  }

  public void addAnimationsToLayer(BaseLayer layer) {
    layer.addAnimation(opacity);
    layer.addAnimation(startOpacity);
    layer.addAnimation(endOpacity);
    layer.addAnimation(anchorPoint);
    layer.addAnimation(position);
    layer.addAnimation(scale);
    layer.addAnimation(rotation);
    layer.addAnimation(skew);
    layer.addAnimation(skewAngle);
  }

  /**
   * Registers the same listener on every animation that exists, so a change in any property
   * reaches it; null animations are skipped.
   */
  public void addListener(BaseKeyframeAnimation.AnimationListener listener) {
    if (opacity != null) {
      opacity.addUpdateListener(listener);
    }
    if (startOpacity != null) {
      startOpacity.addUpdateListener(listener);
    }
    if (endOpacity != null) {
      endOpacity.addUpdateListener(listener);
    }
    if (skew != null) {
      skew.addUpdateListener(listener);
    }
    if (skewAngle != null) {
      skewAngle.addUpdateListener(listener);
    }
    if (anchorPoint != null) {
      anchorPoint.addUpdateListener(listener);
    }
    if (position != null) {
      position.addUpdateListener(listener);
    }
    if (scale != null) {
      scale.addUpdateListener(listener);
    }
    if (rotation != null) {
      rotation.addUpdateListener(listener);
    }
  }

  /**
   * Returns true when the property is handled here and false otherwise. For anchor point,
   * position, scale, rotation and opacity, a missing animation becomes a StaticKeyframeAnimation
   * seeded with a neutral value (empty point, default scale, 0 degrees, opacity 100), so a
   * callback can drive a property the model never animated; an existing one just gets the new
   * callback.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public <T> boolean applyValueCallback(
      T property, @Nullable LottieValueCallback<T> callback) {
    if (property == LottieProperty.TRANSFORM_ANCHOR_POINT) {
      if (anchorPoint == null) {
        anchorPoint = new StaticKeyframeAnimation<>((LottieValueCallback<PointF>) callback, new PointF());
        return true;
      } else {
        anchorPoint.setValueCallback((LottieValueCallback<PointF>) callback);
        return true;
      }
    }

    if (property == LottieProperty.TRANSFORM_POSITION) {
      if (position == null) {
        position = new StaticKeyframeAnimation<>((LottieValueCallback<PointF>) callback, new PointF());
        return true;
      } else {
        position.setValueCallback((LottieValueCallback<PointF>) callback);
        return true;
      }
    }

    if (property == LottieProperty.TRANSFORM_SCALE) {
      if (scale == null) {
        scale = new StaticKeyframeAnimation<>((LottieValueCallback<ScaleXY>) callback, new ScaleXY());
        return true;
      } else {
        scale.setValueCallback((LottieValueCallback<ScaleXY>) callback);
        return true;
      }
    }

    if (property == LottieProperty.TRANSFORM_ROTATION) {
      if (rotation == null) {
        rotation = new StaticKeyframeAnimation<>((LottieValueCallback<Float>) callback, 0f);
        return true;
      } else {
        rotation.setValueCallback((LottieValueCallback<Float>) callback);
        return true;
      }
    }

    if (property == LottieProperty.TRANSFORM_OPACITY) {
      if (opacity == null) {
        opacity = new StaticKeyframeAnimation<>((LottieValueCallback<Integer>) callback, 100);
        return true;
      } else {
        opacity.setValueCallback((LottieValueCallback<Integer>) callback);
        return true;
      }
    }

    // Start and end opacity, skew and skew angle are handled only when their animation already
    // exists; otherwise the checks fall through and the method returns false.
    if (property == LottieProperty.TRANSFORM_START_OPACITY && startOpacity != null) {
      if (startOpacity == null) {
        startOpacity = new StaticKeyframeAnimation(callback, 100);
        return true;
      } else {
        startOpacity.setValueCallback((LottieValueCallback<Float>) callback);
        return true;
      }
    }
    if (property == LottieProperty.TRANSFORM_END_OPACITY && endOpacity != null) {
      if (endOpacity == null) {
        endOpacity = new StaticKeyframeAnimation(callback, 100);
        return true;
      } else {
        endOpacity.setValueCallback((LottieValueCallback<Float>) callback);
        return true;
      }
    }

    if (property == LottieProperty.TRANSFORM_SKEW && skew != null) {
      if (skew == null) {
        skew = new FloatKeyframeAnimation(Collections.singletonList(new Keyframe<>(0f)));
      }
      skew.setValueCallback((LottieValueCallback<Float>) callback);
      return true;
    }
    if (property == LottieProperty.TRANSFORM_SKEW_ANGLE && skewAngle != null) {
      if (skewAngle == null) {
        skewAngle = new FloatKeyframeAnimation(Collections.singletonList(new Keyframe<>(0f)));
      }
      skewAngle.setValueCallback((LottieValueCallback<Float>) callback);
      return true;
    }
    return false;
  }

  @Nullable
  public BaseKeyframeAnimation<?, Float> getStartOpacity() {
    return startOpacity;
  }

  @Nullable
  public BaseKeyframeAnimation<?, Float> getEndOpacity() {
    return endOpacity;
  }


  /**
   * Every step is a pre-operation, so points pass through them in reverse code order: shift by
   * minus the anchor, scale, skew, rotate, then move by the position. With anchor (10,10), scale 2
   * and position (100,0), the point (10,10) becomes (0,0), stays (0,0) when scaled, and lands at
   * (100,0). Steps that would change nothing, such as zero translation, zero rotation or unit
   * scale, are skipped.
   */
  public Matrix getMatrix() {
    matrix.reset();

    if (position != null) {
      PointF position = this.position.getValue();
      if (position.x != 0 || position.y != 0) {
        matrix.preTranslate(position.x, position.y);
      }
    }
    if (rotation != null) {
      float rotationValue;
      // A callback-only rotation has no keyframes, so its value comes through getValue; any other
      // rotation is read as a FloatKeyframeAnimation through getFloatValue.
      if (rotation instanceof StaticKeyframeAnimation) {
        rotationValue = rotation.getValue();
      } else {
        rotationValue = ((FloatKeyframeAnimation) rotation).getFloatValue();
      }
      if (rotationValue != 0f) {
        matrix.preRotate(rotationValue);
      }
    }
    if (skew != null) {
      // The skew axis lies at 90 degrees minus the skew angle; with no skew angle animation the
      // cosine is 0 and the sine 1, the same as an angle of 0. A skew of 45 degrees gives tan 1.
      float cosAngle =
          skewAngle == null
              ? 0
              : (float) Math.cos(Math.toRadians(-skewAngle.getFloatValue() + 90));
      float sinAngle =
          skewAngle == null
              ? 1
              : (float) Math.sin(Math.toRadians(-skewAngle.getFloatValue() + 90));
      float tan = (float) Math.tan(Math.toRadians(this.skew.getFloatValue()));

      // Rotate to the skew axis, shear, then rotate back.
      resetMatrixValues();
      matrixValues[Matrix.MSCALE_X] = cosAngle;
      matrixValues[Matrix.MSKEW_X] = sinAngle;
      matrixValues[Matrix.MSKEW_Y] = -sinAngle;
      matrixValues[Matrix.MSCALE_Y] = cosAngle;
      matrixValues[Matrix.MPERSP_2] = 1;
      rotationMatrix.setValues(matrixValues);

      resetMatrixValues();
      matrixValues[Matrix.MSCALE_X] = 1;
      matrixValues[Matrix.MSKEW_Y] = tan;
      matrixValues[Matrix.MSCALE_Y] = 1;
      matrixValues[Matrix.MPERSP_2] = 1;
      // A unit matrix whose MSKEW_Y holds tan, so y gains tan times x while x is unchanged.
      skewMatrix.setValues(matrixValues);

      resetMatrixValues();
      matrixValues[Matrix.MSCALE_X] = cosAngle;
      matrixValues[Matrix.MSKEW_Y] = sinAngle;
      matrixValues[Matrix.MSKEW_X] = -sinAngle;
      matrixValues[Matrix.MSCALE_Y] = cosAngle;
      matrixValues[Matrix.MPERSP_2] = 1;
      // Flips the signs of the sine entries, giving the rotation that undoes rotationMatrix.
      skewRotationMatrix.setValues(matrixValues);

      // After these two calls skewRotationMatrix holds back-rotation times shear times rotation,
      // which is then folded into the running matrix.
      skewMatrix.preConcat(rotationMatrix);
      skewRotationMatrix.preConcat(skewMatrix);
      matrix.preConcat(skewRotationMatrix);
    }

    if (scale != null) {
      ScaleXY scale = this.scale.getValue();
      if (scale.getScaleX() != 1f || scale.getScaleY() != 1f) {
        matrix.preScale(scale.getScaleX(), scale.getScaleY());
      }
    }
    if (anchorPoint != null) {
      PointF anchorPoint = this.anchorPoint.getValue();
      if (anchorPoint.x != 0 || anchorPoint.y != 0) {
        matrix.preTranslate(-anchorPoint.x, -anchorPoint.y);
      }
    }
    return matrix;
  }

  /**
   * Builds the transform for copy number amount: position scales linearly, scale is raised to the
   * power amount, and rotation scales linearly about the anchor point, which does not affect
   * translation or scale here. With amount 2, position (10,0) and scale 1.5, the copy moves by
   * (20,0) and scales by 2.25.
   */
  public Matrix getMatrixForRepeater(float amount) {
    PointF position = this.position == null ? null : this.position.getValue();
    ScaleXY scale = this.scale == null ? null : this.scale.getValue();

    matrix.reset();
    if (position != null) {
      matrix.preTranslate(position.x * amount, position.y * amount);
    }
    if (scale != null) {
      double magnitude = Math.pow(scale.getScaleX(), amount);
      double magnitude1 = Math.pow(scale.getScaleY(), amount);
      matrix.preScale((float) magnitude, (float) magnitude1);
    }
    if (rotation != null) {
      float rotation = this.rotation.getValue();
      PointF anchorPoint = this.anchorPoint == null ? null : this.anchorPoint.getValue();
      matrix.preRotate(rotation * amount, anchorPoint == null ? 0 : anchorPoint.x,
          anchorPoint == null ? 0 : anchorPoint.y);
    }
    return matrix;
  }

  /**
   * Sends the same progress to every animation that exists, so all properties agree at the next
   * matrix or opacity read.
   */
  public void setProgress(float progress) {
    if (opacity != null) {
      opacity.setProgress(progress);
    }
    if (startOpacity != null) {
      startOpacity.setProgress(progress);
    }
    if (endOpacity != null) {
      endOpacity.setProgress(progress);
    }
    if (anchorPoint != null) {
      anchorPoint.setProgress(progress);
    }
    if (position != null) {
      position.setProgress(progress);
    }
    if (scale != null) {
      scale.setProgress(progress);
    }
    if (rotation != null) {
      rotation.setProgress(progress);
    }
    if (skew != null) {
      skew.setProgress(progress);
    }
    if (skewAngle != null) {
      skewAngle.setProgress(progress);
    }
  }

  /**
   * Null when the model had no opacity and no opacity callback was applied.
   */
  @Nullable
  public BaseKeyframeAnimation<?, Integer> getOpacity() {
    return opacity;
  }
}
