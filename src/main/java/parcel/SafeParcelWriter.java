package parcel;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * A utility class used to write Parcelable.
 */
public class SafeParcelWriter {
  /**
   * Write the header info to p representing the beginning of an object.
   *
   * @param p a Parcel to write.
   * @return the start position of the written object.
   */
  public static int beginObjectHeader(@NonNull Parcel p) {
    // The returned start must be passed to finishObjectHeader, which writes the object's byte
    // length into the placeholder; begin and finish calls can nest.
    return writeSizePlaceholder(p, 20293);
  }

  /**
   * Finish writing a object which begun with {@link #beginObjectHeader(Parcel)}.
   *
   * @param p     a Parcel to write.
   * @param start Parcel position before the object was written.
   */
  public static void finishObjectHeader(@NonNull Parcel p, int start) {
    finishSizedBlock(p, start);
  }

  /**
   * Write a boolean to a Parcel.
   *
   * @param p   a Parcel to write.
   * @param id  field id of the boolean.
   * @param val boolean value to be written.
   */
  public static void writeBoolean(@NonNull Parcel p, int id, boolean val) {
    writeHeader(p, id, 4);
    p.writeInt(val ? 1 : 0);
  }

  /**
   * Write a Boolean object to a Parcel.
   *
   * @param p    a Parcel to write.
   * @param id   field id of the Boolean.
   * @param val  boolean value to be written.
   * @param null_ if true then write a header with length 0, otherwise null is ignored.
   */
  public static void writeBooleanObject(@NonNull Parcel p, int id, @NonNull Boolean val,
      boolean null_) {
    // With null_ set, a size-0 header marks the field as present but null. Without it nothing is
    // written and the field is absent. The other nullable writers follow the same rule.
    if (val == null) {
      if (null_) {
        writeHeader(p, id, 0);
      }
      return;
    }

    writeHeader(p, id, 4);
    p.writeInt(val ? 1 : 0);
  }

  /**
   * Write a Bundle to a Parcel.
   *
   * @param p      a Parcel to write.
   * @param id     field id of the Bundle.
   * @param bundle bundle to be written.
   * @param null_  if true then write a header with length 0, otherwise null is ignored.
   */
  public static void writeBundle(@NonNull Parcel p, int id, @NonNull Bundle bundle,
      boolean null_) {
    if (bundle == null) {
      if (null_) {
        writeHeader(p, id, 0);
      }
      return;
    }

    // id now holds the position just after the length placeholder. finishSizedBlock fills in the
    // Bundle's byte count from there.
    id = writeSizePlaceholder(p, id);
    p.writeBundle(bundle);
    finishSizedBlock(p, id);
  }

  /**
   * Write a Double object to a Parcel.
   *
   * @param p    a Parcel to write.
   * @param id   field id of the Double.
   * @param val  double value to be written.
   * @param null_ if true then write a header with length 0, otherwise null is ignored.
   */
  public static void writeDoubleObject(@NonNull Parcel p, int id, @NonNull Double val,
      boolean null_) {
    if (val == null) {
      if (null_) {
        writeHeader(p, id, 0);
      }
      return;
    }

    writeHeader(p, id, 8);
    p.writeDouble(val.doubleValue());
  }

  /**
   * Write a float to a Parcel.
   *
   * @param p   a Parcel to write.
   * @param id  field id of the float.
   * @param val float value to be written.
   */
  public static void writeFloat(@NonNull Parcel p, int id, float val) {
    writeHeader(p, id, 4);
    p.writeFloat(val);
  }

  /**
   * Write a Float object to a Parcel.
   *
   * @param p    a Parcel to write.
   * @param id   field id of the Float.
   * @param val  float value to be written.
   * @param null_ if true then write a header with length 0, otherwise null is ignored.
   */
  public static void writeFloatObject(@NonNull Parcel p, int id, @NonNull Float val,
      boolean null_) {
    if (val == null) {
      if (null_) {
        writeHeader(p, id, 0);
      }
      return;
    }

    writeHeader(p, id, 4);
    p.writeFloat(val.floatValue());
  }

  /**
   * Write a StrongBinder to a Parcel.
   *
   * @param p       a Parcel to write.
   * @param id      field id of the IBinder.
   * @param binder  binder to be written.
   * @param null_ if true then write a header with length 0, otherwise null is ignored.
   */
  public static void writeBinder(@NonNull Parcel p, int id, @NonNull IBinder binder,
      boolean null_) {
    if (binder == null) {
      if (null_) {
        writeHeader(p, id, 0);
      }
      return;
    }

    id = writeSizePlaceholder(p, id);
    p.writeStrongBinder(binder);
    finishSizedBlock(p, id);
  }

  /**
   * Write an int to a Parcel.
   *
   * @param p   a Parcel to write.
   * @param id  field id of the int.
   * @param val int value to be written.
   */
  public static void writeInt(@NonNull Parcel p, int id, int val) {
    writeHeader(p, id, 4);
    p.writeInt(val);
  }

  /**
   * Write an int array to a Parcel.
   *
   * @param p   a Parcel to write.
   * @param id  field id of the int array.
   * @param ints int array to be written.
   * @param null_ if true then write a header with length 0, otherwise null is ignored.
   */
  public static void writeIntArray(@NonNull Parcel p, int id, @NonNull int[] ints,
      boolean null_) {
    if (ints == null) {
      if (null_) {
        writeHeader(p, id, 0);
      }
      return;
    }

    id = writeSizePlaceholder(p, id);
    p.writeIntArray(ints);
    finishSizedBlock(p, id);
  }

  /**
   * Write a long to a Parcel.
   *
   * @param p   a Parcel to write.
   * @param id  field id of the long.
   * @param val long value to be written.
   */
  public static void writeLong(@NonNull Parcel p, int id, long val) {
    writeHeader(p, id, 8);
    p.writeLong(val);
  }

  /**
   * Write a Long to a Parcel.
   *
   * @param p    a Parcel to write.
   * @param id   field id of the Long.
   * @param val  long value to be written.
   * @param null_ if true then write a header with length 0, otherwise null is ignored.
   */
  public static void writeLongObject(@NonNull Parcel p, int id, @NonNull Long val, boolean null_) {
    if (val == null) {
      if (null_) {
        writeHeader(p, id, 0);
      }
      return;
    }

    writeHeader(p, id, 8);
    p.writeLong(val.longValue());
  }

  /**
   * Write a Parcelable to a Parcel.
   *
   * @param p    a Parcel to write.
   * @param id   field id of the Parcelable object.
   * @param val  parcelable object to be written.
   * @param flags parcelable flags to be written.
   * @param null_ if true then write a header with length 0, otherwise null is ignored.
   */
  public static void writeParcelable(@NonNull Parcel p, int id, @NonNull Parcelable val, int flags,
      boolean null_) {
    if (val == null) {
      if (null_) {
        writeHeader(p, id, 0);
      }
      return;
    }

    id = writeSizePlaceholder(p, id);
    val.writeToParcel(p, flags);
    finishSizedBlock(p, id);
  }

  /**
   * Write a String to a Parcel.
   *
   * @param p    a Parcel to write.
   * @param id   field id of the String.
   * @param val  String value to be written.
   * @param null_ if true then write a header with length 0, otherwise null is ignored.
   */
  public static void writeString(@NonNull Parcel p, int id, @NonNull String val, boolean null_) {
    if (val == null) {
      if (null_) {
        writeHeader(p, id, 0);
      }
      return;
    }

    id = writeSizePlaceholder(p, id);
    p.writeString(val);
    finishSizedBlock(p, id);
  }

  /**
   * Write a List<String> to a Parcel.
   *
   * @param p    a Parcel to write.
   * @param id   field id of the List<String>.
   * @param val  List<String> value to be written.
   * @param null_ if true then write a header with length 0, otherwise null is ignored.
   */
  public static void writeStringList(@NonNull Parcel p, int id, @NonNull List<String> val,
      boolean null_) {
    if (val == null) {
      if (null_) {
        writeHeader(p, id, 0);
      }
      return;
    }

    id = writeSizePlaceholder(p, id);
    p.writeStringList(val);
    finishSizedBlock(p, id);
  }

  /**
   * Write a Parcelable array to a Parcel.
   */
  public static <T extends Parcelable> void writeParcelableArray(@NonNull Parcel p, int id,
      @NonNull T[] value, int flags, boolean null_) {
    if (value == null) {
      if (null_) {
        writeHeader(p, id, 0);
      }
      return;
    }

    // The element count is written first. Each element is then written as 0 for null, or as its
    // byte length followed by its data.
    int index = writeSizePlaceholder(p, id);
    int length = value.length;
    p.writeInt(length);
    for (int i = 0; i < length; i++) {
      Parcelable element = value[i];
      if (element == null) {
        p.writeInt(0);
      } else {
        writeParcelableWithSize(p, element, flags);
      }
    }
    finishSizedBlock(p, index);
  }

  private static int writeSizePlaceholder(Parcel p, int fieldId) {
    // All upper 16 bits set marks a field whose length is in the following int rather than in the
    // header.
    p.writeInt(fieldId | 0xffff0000);
    p.writeInt(0); // placeholder
    // The returned position is right after the placeholder, and finishSizedBlock counts bytes from
    // here.
    return p.dataPosition();
  }

  private static void finishSizedBlock(Parcel p, int position) {
    int end = p.dataPosition();
    // This steps back over the 4-byte placeholder and overwrites it. For example, start 8 and end
    // 28 writes 20 at position 4, then moves back to 28 so later writes append.
    p.setDataPosition(position - 4);
    p.writeInt(end - position);
    p.setDataPosition(end);
  }

  private static void writeHeader(Parcel p, int fieldId, int size) {
    // The field id goes in the low 16 bits and the size in the high 16: id 3 with size 4 gives
    // 0x00040003. An id above 0xffff would spill into the size bits.
    p.writeInt(fieldId | (size << 16));
  }

  private static void writeParcelableWithSize(Parcel p, Parcelable value, int flags) {
    int start = p.dataPosition();
    // This 1 is a placeholder. It is later overwritten with the byte length of the data written
    // after it.
    p.writeInt(1);
    int position = p.dataPosition();
    value.writeToParcel(p, flags);
    int end = p.dataPosition();
    // Unlike finishSizedBlock, the length replaces the int at start itself, so no separate header
    // precedes it.
    p.setDataPosition(start);
    p.writeInt(end - position);
    p.setDataPosition(end);
  }
}
