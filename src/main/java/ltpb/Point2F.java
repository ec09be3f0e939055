/*
 * A Wire protocol-buffer message for a point with two required float fields, x with tag 1 and y
 * with tag 2. Fields with any other tag are kept as unknown fields and written back out. ADAPTER
 * encodes x, then y, then the unknown-field bytes. Decoding collects the fields into a Builder,
 * whose build call rejects a message that lacks x or y.
 */
package ltpb;

import com.squareup.wire.FieldEncoding;
import com.squareup.wire.Message;
import com.squareup.wire.ProtoAdapter;
import com.squareup.wire.ProtoReader;
import com.squareup.wire.ProtoWriter;
import com.squareup.wire.WireField;
import com.squareup.wire.internal.Internal;

import java.io.IOException;

import okio.ByteString;

public final class Point2F extends Message<Point2F, Point2F.Builder> {
  private static final long serialVersionUID = 0L;

  /**
   * This is the codec the superclass constructor receives, so encoding an instance of this class
   * goes through it.
   */
  public static final ProtoAdapter<Point2F> ADAPTER = new ProtoAdapter_Point2F();

  public static final Float DEFAULT_X = 0.0f;

  public static final Float DEFAULT_Y = 0.0f;

  @WireField(
      tag = 1,
      adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
      label = WireField.Label.REQUIRED
  )
  public final Float x;

  @WireField(
      tag = 2,
      adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
      label = WireField.Label.REQUIRED
  )
  public final Float y;

  /**
   * Creates a point with no unknown fields.
   */
  public Point2F(Float x, Float y) {
    this(x, y, ByteString.EMPTY);
  }

  public Point2F(Float x, Float y, ByteString unknownFields) {
    super(ADAPTER, unknownFields);
    this.x = x;
    this.y = y;
  }

  @Override
  public Builder newBuilder() {
    Builder builder = new Builder();
    builder.x = x;
    builder.y = y;
    builder.addUnknownFields(unknownFields());
    return builder;
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof Point2F)) return false;
    Point2F o = (Point2F) other;
    // Two points are equal only if their unknown fields also match, so the same x and y with
    // different unknown tags compare unequal.
    return unknownFields().equals(o.unknownFields())
        && x.equals(o.x)
        && y.equals(o.y);
  }

  @Override
  public int hashCode() {
    // The result is cached in the inherited hashCode field, where 0 means not yet computed. A hash
    // that really comes out as 0 is therefore recomputed on every call.
    int result = hashCode;
    if (result == 0) {
      result = unknownFields().hashCode();
      result = result * 37 + x.hashCode();
      result = result * 37 + y.hashCode();
      hashCode = result;
    }
    return result;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append(", x=").append(x);
    builder.append(", y=").append(y);
    // Each field is appended with a leading ", ", and the first two characters are then replaced.
    // For example, x=1.0 and y=2.0 give "Point2F{x=1.0, y=2.0}".
    return builder.replace(0, 2, "Point2F{").append('}').toString();
  }

  private static final class ProtoAdapter_Point2F extends ProtoAdapter<Point2F> {
    public ProtoAdapter_Point2F() {
      super(FieldEncoding.LENGTH_DELIMITED, Point2F.class);
    }

    @Override
    public int encodedSize(Point2F value) {
      // The size is the two tagged floats plus the raw length of the unknown-field bytes, which
      // matches what encode writes.
      return ProtoAdapter.FLOAT.encodedSizeWithTag(1, value.x)
          + ProtoAdapter.FLOAT.encodedSizeWithTag(2, value.y)
          + value.unknownFields().size();
    }

    @Override
    public void encode(ProtoWriter writer, Point2F value) throws IOException {
      ProtoAdapter.FLOAT.encodeWithTag(writer, 1, value.x);
      ProtoAdapter.FLOAT.encodeWithTag(writer, 2, value.y);
      writer.writeBytes(value.unknownFields());
    }

    @Override
    public Point2F decode(ProtoReader reader) throws IOException {
      Builder builder = new Builder();
      long token = reader.beginMessage();
      // Reads fields until nextTag returns -1, the end of this message. A repeated tag overwrites
      // the earlier value.
      for (int tag; (tag = reader.nextTag()) != -1;) {
        switch (tag) {
          case 1: builder.x(ProtoAdapter.FLOAT.decode(reader)); break;
          case 2: builder.y(ProtoAdapter.FLOAT.decode(reader)); break;
          default: {
            // An unrecognised tag is decoded with the raw adapter for its wire encoding and
            // stored, so it survives a later encode.
            FieldEncoding fieldEncoding = reader.peekFieldEncoding();
            Object value = fieldEncoding.rawProtoAdapter().decode(reader);
            builder.addUnknownField(tag, fieldEncoding, value);
          }
        }
      }
      reader.endMessage(token);
      return builder.build();
    }

    @Override
    public Point2F redact(Point2F value) {
      // Redaction drops only the unknown fields. The x and y values are kept.
      Builder builder = value.newBuilder();
      builder.clearUnknownFields();
      return builder.build();
    }
  }

  public static final class Builder extends Message.Builder<Point2F, Builder> {
    public Float x;

    public Float y;

    public Builder() {
    }

    public Builder x(Float x) {
      this.x = x;
      return this;
    }

    public Builder y(Float y) {
      this.y = y;
      return this;
    }

    @Override
    public Point2F build() {
      // Both fields are required, so building without either one throws rather than producing a
      // partial point.
      if (x == null
          || y == null) {
        throw Internal.missingRequiredFields(x, "x",
            y, "y");
      }
      return new Point2F(x, y, super.buildUnknownFields());
    }
  }
}
