/*
 * Holds one device position fix as an immutable protobuf message of nine optional fields, three of
 * which are the nested messages Track, Heading and Altitude, each with a required value and
 * reference. Values are put together through a Builder and turned to and from protobuf bytes by
 * the static ADAPTER, which hands nested fields and enum fields to their own adapters. When
 * decoding, tags this class does not know, and enum numbers with no matching constant, are kept as
 * raw unknown fields so that a later encode writes them back unchanged. Redaction rebuilds a
 * message with unknown fields stripped at every level.
 */
package ltpb;

import com.squareup.wire.EnumAdapter;
import com.squareup.wire.FieldEncoding;
import com.squareup.wire.Message;
import com.squareup.wire.ProtoAdapter;
import com.squareup.wire.ProtoReader;
import com.squareup.wire.ProtoWriter;
import com.squareup.wire.WireEnum;
import com.squareup.wire.WireField;
import com.squareup.wire.internal.Internal;

import java.io.IOException;

import okio.ByteString;

/**
 * GPS data of a device.
 */
public final class GPSData extends Message<GPSData, GPSData.Builder> {
  /**
   * Single shared codec for this message; nested adapters look it up by the name given in each
   * WireField annotation, so renaming it breaks those references.
   */
  public static final ProtoAdapter<GPSData> ADAPTER = new ProtoAdapter_GPSData();

  private static final long serialVersionUID = 0L;

  /**
   * Proto default for latitude; the constructor and decoder never substitute it, so an absent
   * latitude stays null rather than 0.0.
   */
  public static final Double DEFAULT_LATITUDE = 0.0D;

  public static final Double DEFAULT_LONGITUDE = 0.0D;

  /**
   * Default for the absent timestamp, held in a Long because the field is read and written as
   * protobuf uint64.
   */
  public static final Long DEFAULT_TIMESTAMP = 0L;

  public static final Double DEFAULT_DOP = 0.0D;

  public static final Double DEFAULT_SPEED = 0.0D;

  /**
   * Enum default is the constant numbered 0, matching the protobuf rule that an unset enum reads
   * as its zero value.
   */
  public static final ProcessingMethod DEFAULT_PROCESSING_METHOD = ProcessingMethod.PROCESSING_METHOD_UNKNOWN;

  @WireField(
      adapter = "com.squareup.wire.ProtoAdapter#DOUBLE",
      tag = 1
  )
  public final Double latitude;

  @WireField(
      adapter = "com.squareup.wire.ProtoAdapter#DOUBLE",
      tag = 2
  )
  public final Double longitude;

  /**
   * Encoded as uint64, so a wire value above Long.MAX_VALUE shows up here as a negative Long.
   */
  @WireField(
      adapter = "com.squareup.wire.ProtoAdapter#UINT64",
      tag = 3
  )
  public final Long timestamp;

  @WireField(
      adapter = "com.squareup.wire.ProtoAdapter#DOUBLE",
      tag = 4
  )
  public final Double dop;

  @WireField(
      adapter = "ltpb.GPSData$Track#ADAPTER",
      tag = 5
  )
  public final Track track;

  @WireField(
      adapter = "ltpb.GPSData$Heading#ADAPTER",
      tag = 6
  )
  public final Heading heading;

  @WireField(
      adapter = "ltpb.GPSData$Altitude#ADAPTER",
      tag = 7
  )
  public final Altitude altitude;

  @WireField(
      adapter = "com.squareup.wire.ProtoAdapter#DOUBLE",
      tag = 8
  )
  public final Double speed;

  @WireField(
      adapter = "ltpb.GPSData$ProcessingMethod#ADAPTER",
      tag = 9
  )
  public final ProcessingMethod processing_method;

  /**
   * Convenience form for values with no unknown fields; it forwards ByteString.EMPTY.
   */
  public GPSData(Double latitude, Double longitude, Long timestamp, Double dop, Track track,
      Heading heading, Altitude altitude, Double speed, ProcessingMethod processing_method) {
    this(latitude, longitude, timestamp, dop, track, heading, altitude, speed, processing_method, ByteString.EMPTY);
  }

  /**
   * Any argument may be null, meaning the field is absent; unknownFields carries raw bytes of
   * unrecognised tags for re-encoding.
   */
  public GPSData(Double latitude, Double longitude, Long timestamp, Double dop, Track track,
      Heading heading, Altitude altitude, Double speed, ProcessingMethod processing_method, ByteString unknownFields) {
    super(ADAPTER, unknownFields);
    this.latitude = latitude;
    this.longitude = longitude;
    this.timestamp = timestamp;
    this.dop = dop;
    this.track = track;
    this.heading = heading;
    this.altitude = altitude;
    this.speed = speed;
    this.processing_method = processing_method;
  }

  /**
   * Copies every field and the unknown bytes, so building an unchanged builder gives a message
   * equal to this one.
   */
  @Override
  public Builder newBuilder() {
    Builder builder = new Builder();
    builder.latitude = latitude;
    builder.longitude = longitude;
    builder.timestamp = timestamp;
    builder.dop = dop;
    builder.track = track;
    builder.heading = heading;
    builder.altitude = altitude;
    builder.speed = speed;
    builder.processing_method = processing_method;
    builder.addUnknownFields(unknownFields());
    return builder;
  }

  /**
   * Null-tolerant field comparison via Internal.equals; two messages with equal fields but
   * different unknown bytes are not equal.
   */
  @Override
  public boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof GPSData)) return false;
    GPSData o = (GPSData) other;
    return unknownFields().equals(o.unknownFields())
        && Internal.equals(latitude, o.latitude)
        && Internal.equals(longitude, o.longitude)
        && Internal.equals(timestamp, o.timestamp)
        && Internal.equals(dop, o.dop)
        && Internal.equals(track, o.track)
        && Internal.equals(heading, o.heading)
        && Internal.equals(altitude, o.altitude)
        && Internal.equals(speed, o.speed)
        && Internal.equals(processing_method, o.processing_method);
  }

  /**
   * The hash is cached in the inherited hashCode field, where 0 means not yet computed; a message
   * whose real hash is 0 is recomputed on each call, with the same result. Each step is result *
   * 37 plus the field's hash, with 0 for a null field.
   */
  @Override
  public int hashCode() {
    int result = hashCode;
    if (result == 0) {
      result = unknownFields().hashCode();
      result = result * 37 + (latitude != null ? latitude.hashCode() : 0);
      result = result * 37 + (longitude != null ? longitude.hashCode() : 0);
      result = result * 37 + (timestamp != null ? timestamp.hashCode() : 0);
      result = result * 37 + (dop != null ? dop.hashCode() : 0);
      result = result * 37 + (track != null ? track.hashCode() : 0);
      result = result * 37 + (heading != null ? heading.hashCode() : 0);
      result = result * 37 + (altitude != null ? altitude.hashCode() : 0);
      result = result * 37 + (speed != null ? speed.hashCode() : 0);
      result = result * 37 + (processing_method != null ? processing_method.hashCode() : 0);
      hashCode = result;
    }
    return result;
  }

  /**
   * Each present field is appended with a leading ", ", and the first two characters are then
   * replaced by "GPSData{". For example, latitude 1.5 alone gives ", latitude=1.5", then
   * "GPSData{latitude=1.5}"; with no fields the buffer is empty, replace clamps its end to length
   * 0, and the result is "GPSData{}".
   */
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    if (latitude != null) builder.append(", latitude=").append(latitude);
    if (longitude != null) builder.append(", longitude=").append(longitude);
    if (timestamp != null) builder.append(", timestamp=").append(timestamp);
    if (dop != null) builder.append(", dop=").append(dop);
    if (track != null) builder.append(", track=").append(track);
    if (heading != null) builder.append(", heading=").append(heading);
    if (altitude != null) builder.append(", altitude=").append(altitude);
    if (speed != null) builder.append(", speed=").append(speed);
    if (processing_method != null) builder.append(", processing_method=").append(processing_method);
    return builder.replace(0, 2, "GPSData{").append('}').toString();
  }

  /**
   * Messages are written length-delimited, so an outer writer prefixes them with the byte count
   * that encodedSize reports.
   */
  private static final class ProtoAdapter_GPSData extends ProtoAdapter<GPSData> {
    public ProtoAdapter_GPSData() {
      super(FieldEncoding.LENGTH_DELIMITED, GPSData.class);
    }

    /**
     * Must add up exactly the bytes that encode writes, field by field plus the raw unknown bytes,
     * since the outer message uses this sum as the length prefix.
     */
    @Override
    public int encodedSize(GPSData value) {
      return ProtoAdapter.DOUBLE.encodedSizeWithTag(1, value.latitude)
          + ProtoAdapter.DOUBLE.encodedSizeWithTag(2, value.longitude)
          + ProtoAdapter.UINT64.encodedSizeWithTag(3, value.timestamp)
          + ProtoAdapter.DOUBLE.encodedSizeWithTag(4, value.dop)
          + Track.ADAPTER.encodedSizeWithTag(5, value.track)
          + Heading.ADAPTER.encodedSizeWithTag(6, value.heading)
          + Altitude.ADAPTER.encodedSizeWithTag(7, value.altitude)
          + ProtoAdapter.DOUBLE.encodedSizeWithTag(8, value.speed)
          + ProcessingMethod.ADAPTER.encodedSizeWithTag(9, value.processing_method)
          + value.unknownFields().size();
    }

    /**
     * Writes fields in tag order 1 to 9, then appends unknown bytes verbatim after them.
     */
    @Override
    public void encode(ProtoWriter writer, GPSData value) throws IOException {
      ProtoAdapter.DOUBLE.encodeWithTag(writer, 1, value.latitude);
      ProtoAdapter.DOUBLE.encodeWithTag(writer, 2, value.longitude);
      ProtoAdapter.UINT64.encodeWithTag(writer, 3, value.timestamp);
      ProtoAdapter.DOUBLE.encodeWithTag(writer, 4, value.dop);
      Track.ADAPTER.encodeWithTag(writer, 5, value.track);
      Heading.ADAPTER.encodeWithTag(writer, 6, value.heading);
      Altitude.ADAPTER.encodeWithTag(writer, 7, value.altitude);
      ProtoAdapter.DOUBLE.encodeWithTag(writer, 8, value.speed);
      ProcessingMethod.ADAPTER.encodeWithTag(writer, 9, value.processing_method);
      // Unknown fields kept from decode are re-emitted here, so a decode then encode round trip
      // keeps tags this class does not know.
      writer.writeBytes(value.unknownFields());
    }

    /**
     * Reads tag by tag until nextTag returns -1 at the end of this message. A tag seen twice
     * overwrites the earlier value because the setters simply assign.
     */
    @Override
    public GPSData decode(ProtoReader reader) throws IOException {
      Builder builder = new Builder();
      // The token from beginMessage must go to endMessage below; it marks where this nested
      // message ends in the stream.
      long token = reader.beginMessage();
      for (int tag; (tag = reader.nextTag()) != -1;) {
        switch (tag) {
          case 1: {
            builder.latitude(ProtoAdapter.DOUBLE.decode(reader));
            break;
          }
          case 2: {
            builder.longitude(ProtoAdapter.DOUBLE.decode(reader));
            break;
          }
          case 3: {
            builder.timestamp(ProtoAdapter.UINT64.decode(reader));
            break;
          }
          case 4: {
            builder.dop(ProtoAdapter.DOUBLE.decode(reader));
            break;
          }
          case 5: {
            builder.track(Track.ADAPTER.decode(reader));
            break;
          }
          case 6: {
            builder.heading(Heading.ADAPTER.decode(reader));
            break;
          }
          case 7: {
            builder.altitude(Altitude.ADAPTER.decode(reader));
            break;
          }
          case 8: {
            builder.speed(ProtoAdapter.DOUBLE.decode(reader));
            break;
          }
          // An enum number with no constant, say 9, raises EnumConstantNotFoundException; it is
          // kept as a VARINT unknown field under tag 9 and processing_method keeps its earlier
          // value, null if none.
          case 9: {
            try {
              builder.processing_method(ProcessingMethod.ADAPTER.decode(reader));
            } catch (ProtoAdapter.EnumConstantNotFoundException e) {
              builder.addUnknownField(tag, FieldEncoding.VARINT, (long) e.value);
            }
            break;
          }
          // Unrecognised tag: the wire type is peeked first, so the matching raw adapter can
          // consume exactly that field's bytes before it is stored as unknown.
          default: {
            FieldEncoding fieldEncoding = reader.peekFieldEncoding();
            Object value = fieldEncoding.rawProtoAdapter().decode(reader);
            builder.addUnknownField(tag, fieldEncoding, value);
          }
        }
      }
      // Ends this message's scope using the token from beginMessage.
      reader.endMessage(token);
      return builder.build();
    }

    /**
     * Nested messages are redacted through their own adapters, which drop their unknown fields;
     * the top-level unknown fields are cleared too. Scalar and enum fields are copied as they are.
     */
    @Override
    public GPSData redact(GPSData value) {
      Builder builder = value.newBuilder();
      if (builder.track != null) builder.track = Track.ADAPTER.redact(builder.track);
      if (builder.heading != null) builder.heading = Heading.ADAPTER.redact(builder.heading);
      if (builder.altitude != null) builder.altitude = Altitude.ADAPTER.redact(builder.altitude);
      builder.clearUnknownFields();
      return builder.build();
    }
  }

  /**
   * Builder of GPSData with chainable setters for each property.
   */
  public static final class Builder extends Message.Builder<GPSData, Builder> {
    public Double latitude;

    public Double longitude;

    public Long timestamp;

    public Double dop;

    public Track track;

    public Heading heading;

    public Altitude altitude;

    public Double speed;

    public ProcessingMethod processing_method;

    public Builder() {
    }

    public Builder latitude(Double latitude) {
      this.latitude = latitude;
      return this;
    }

    public Builder longitude(Double longitude) {
      this.longitude = longitude;
      return this;
    }

    public Builder timestamp(Long timestamp) {
      this.timestamp = timestamp;
      return this;
    }

    public Builder dop(Double dop) {
      this.dop = dop;
      return this;
    }

    public Builder track(Track track) {
      this.track = track;
      return this;
    }

    public Builder heading(Heading heading) {
      this.heading = heading;
      return this;
    }

    public Builder altitude(Altitude altitude) {
      this.altitude = altitude;
      return this;
    }

    public Builder speed(Double speed) {
      this.speed = speed;
      return this;
    }

    public Builder processing_method(ProcessingMethod processing_method) {
      this.processing_method = processing_method;
      return this;
    }

    @Override
    public GPSData build() {
      // buildUnknownFields packs the unknown fields collected through addUnknownField or
      // addUnknownFields into the bytes the message stores.
      return new GPSData(latitude, longitude, timestamp, dop, track, heading, altitude, speed, processing_method, super.buildUnknownFields());
    }
  }

  /**
   * Numbers here are the wire values written for processing_method; changing one changes how
   * existing encoded data is read.
   */
  public static enum ProcessingMethod implements WireEnum {
    /**
     * Unset value.
     */
    PROCESSING_METHOD_UNKNOWN(0),

    PROCESSING_METHOD_GPS(1),

    PROCESSING_METHOD_CELLID(2),

    PROCESSING_METHOD_WLAN(3),

    PROCESSING_METHOD_MANUAL(4),

    PROCESSING_METHOD_FUSED(5);

    public static final ProtoAdapter<ProcessingMethod> ADAPTER = new ProtoAdapter_ProcessingMethod();

    private final int value;

    private ProcessingMethod(int value) {
      this.value = value;
    }

    /**
     * Maps a wire number to its constant and returns null for anything outside 0 to 5, e.g. 6; the
     * enum adapter then signals an unknown constant, which the decoders catch.
     */
    public static ProcessingMethod fromValue(int value) {
      switch (value) {
        case 0: return PROCESSING_METHOD_UNKNOWN;
        case 1: return PROCESSING_METHOD_GPS;
        case 2: return PROCESSING_METHOD_CELLID;
        case 3: return PROCESSING_METHOD_WLAN;
        case 4: return PROCESSING_METHOD_MANUAL;
        case 5: return PROCESSING_METHOD_FUSED;
        default: return null;
      }
    }

    @Override
    public int getValue() {
      return value;
    }

    /**
     * Adapter that delegates the number-to-constant lookup to fromValue above.
     */
    private static final class ProtoAdapter_ProcessingMethod extends EnumAdapter<ProcessingMethod> {
      ProtoAdapter_ProcessingMethod() {
        super(ProcessingMethod.class);
      }

      @Override
      protected ProcessingMethod fromValue(int value) {
        return ProcessingMethod.fromValue(value);
      }
    }
  }

  /**
   * Only one constant exists, so any wire number other than 0 is unknown to this enum.
   */
  public static enum ReferenceAltitude implements WireEnum {
    REFERENCE_ALTITUDE_SEA_LEVEL(0);

    public static final ProtoAdapter<ReferenceAltitude> ADAPTER = new ProtoAdapter_ReferenceAltitude();

    private final int value;

    private ReferenceAltitude(int value) {
      this.value = value;
    }

    /**
     * Returns the constant for 0 and null for every other number.
     */
    public static ReferenceAltitude fromValue(int value) {
      switch (value) {
        case 0: return REFERENCE_ALTITUDE_SEA_LEVEL;
        default: return null;
      }
    }

    @Override
    public int getValue() {
      return value;
    }

    private static final class ProtoAdapter_ReferenceAltitude extends EnumAdapter<ReferenceAltitude> {
      ProtoAdapter_ReferenceAltitude() {
        super(ReferenceAltitude.class);
      }

      @Override
      protected ReferenceAltitude fromValue(int value) {
        return ReferenceAltitude.fromValue(value);
      }
    }
  }

  /**
   * Wire values 0 and 1 choose between the two reference norths used by Track and Heading.
   */
  public static enum ReferenceNorth implements WireEnum {
    REFERENCE_NORTH_MAGNETIC(0),

    REFERENCE_NORTH_TRUE(1);

    public static final ProtoAdapter<ReferenceNorth> ADAPTER = new ProtoAdapter_ReferenceNorth();

    private final int value;

    private ReferenceNorth(int value) {
      this.value = value;
    }

    /**
     * Returns null for anything but 0 or 1, which during decode turns into an unknown-constant
     * exception.
     */
    public static ReferenceNorth fromValue(int value) {
      switch (value) {
        case 0: return REFERENCE_NORTH_MAGNETIC;
        case 1: return REFERENCE_NORTH_TRUE;
        default: return null;
      }
    }

    @Override
    public int getValue() {
      return value;
    }

    private static final class ProtoAdapter_ReferenceNorth extends EnumAdapter<ReferenceNorth> {
      ProtoAdapter_ReferenceNorth() {
        super(ReferenceNorth.class);
      }

      @Override
      protected ReferenceNorth fromValue(int value) {
        return ReferenceNorth.fromValue(value);
      }
    }
  }

  /**
   * Direction of movement, relative to a reference north.
   */
  public static final class Track extends Message<Track, Track.Builder> {
    public static final ProtoAdapter<Track> ADAPTER = new ProtoAdapter_Track();

    private static final long serialVersionUID = 0L;

    /**
     * Declared proto defaults; since build rejects a missing value or ref, these are never filled
     * in automatically.
     */
    public static final Double DEFAULT_VALUE = 0.0D;

    public static final ReferenceNorth DEFAULT_REF = ReferenceNorth.REFERENCE_NORTH_MAGNETIC;

    @WireField(
        adapter = "com.squareup.wire.ProtoAdapter#DOUBLE",
        label = WireField.Label.REQUIRED,
        tag = 1
    )
    public final Double value;

    @WireField(
        adapter = "ltpb.GPSData$ReferenceNorth#ADAPTER",
        label = WireField.Label.REQUIRED,
        tag = 2
    )
    public final ReferenceNorth ref;

    /**
     * Convenience form with no unknown fields.
     */
    public Track(Double value, ReferenceNorth ref) {
      this(value, ref, ByteString.EMPTY);
    }

    public Track(Double value, ReferenceNorth ref, ByteString unknownFields) {
      super(ADAPTER, unknownFields);
      this.value = value;
      this.ref = ref;
    }

    @Override
    public Builder newBuilder() {
      Builder builder = new Builder();
      builder.value = value;
      builder.ref = ref;
      builder.addUnknownFields(unknownFields());
      return builder;
    }

    /**
     * Calls value.equals and ref.equals directly, relying on both being non-null.
     */
    @Override
    public boolean equals(Object other) {
      if (other == this) return true;
      if (!(other instanceof Track)) return false;
      Track o = (Track) other;
      return unknownFields().equals(o.unknownFields())
          && value.equals(o.value)
          && ref.equals(o.ref);
    }

    /**
     * Cached like the outer message's hash, but fields are dereferenced with no null fallback.
     */
    @Override
    public int hashCode() {
      int result = hashCode;
      if (result == 0) {
        result = unknownFields().hashCode();
        result = result * 37 + value.hashCode();
        result = result * 37 + ref.hashCode();
        hashCode = result;
      }
      return result;
    }

    /**
     * Both required fields are always appended, so the output is always "Track{value=...,
     * ref=...}".
     */
    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append(", value=").append(value);
      builder.append(", ref=").append(ref);
      return builder.replace(0, 2, "Track{").append('}').toString();
    }

    private static final class ProtoAdapter_Track extends ProtoAdapter<Track> {
      public ProtoAdapter_Track() {
        super(FieldEncoding.LENGTH_DELIMITED, Track.class);
      }

      @Override
      public int encodedSize(Track value) {
        return ProtoAdapter.DOUBLE.encodedSizeWithTag(1, value.value)
            + ReferenceNorth.ADAPTER.encodedSizeWithTag(2, value.ref)
            + value.unknownFields().size();
      }

      @Override
      public void encode(ProtoWriter writer, Track value) throws IOException {
        ProtoAdapter.DOUBLE.encodeWithTag(writer, 1, value.value);
        ReferenceNorth.ADAPTER.encodeWithTag(writer, 2, value.ref);
        writer.writeBytes(value.unknownFields());
      }

      /**
       * A missing tag 1 or 2 makes build throw. An unknown ref number, say 5, is kept as an
       * unknown field but leaves ref null, so build still throws and the whole Track fails to
       * decode.
       */
      @Override
      public Track decode(ProtoReader reader) throws IOException {
        Builder builder = new Builder();
        long token = reader.beginMessage();
        for (int tag; (tag = reader.nextTag()) != -1;) {
          switch (tag) {
            case 1: {
              builder.value(ProtoAdapter.DOUBLE.decode(reader));
              break;
            }
            case 2: {
              try {
                builder.ref(ReferenceNorth.ADAPTER.decode(reader));
              } catch (ProtoAdapter.EnumConstantNotFoundException e) {
                builder.addUnknownField(tag, FieldEncoding.VARINT, (long) e.value);
              }
              break;
            }
            default: {
              FieldEncoding fieldEncoding = reader.peekFieldEncoding();
              Object value = fieldEncoding.rawProtoAdapter().decode(reader);
              builder.addUnknownField(tag, fieldEncoding, value);
            }
          }
        }
        reader.endMessage(token);
        return builder.build();
      }

      /**
       * No nested messages, so redaction only drops the unknown bytes; value and ref stay as they
       * are.
       */
      @Override
      public Track redact(Track value) {
        Builder builder = value.newBuilder();
        builder.clearUnknownFields();
        return builder.build();
      }
    }

    public static final class Builder extends Message.Builder<Track, Builder> {
      public Double value;

      public ReferenceNorth ref;

      public Builder() {
      }

      public Builder value(Double value) {
        this.value = value;
        return this;
      }

      public Builder ref(ReferenceNorth ref) {
        this.ref = ref;
        return this;
      }

      /**
       * Internal.missingRequiredFields receives value/name pairs to report which required fields
       * were absent; build throws whatever it returns.
       */
      @Override
      public Track build() {
        if (value == null
            || ref == null) {
          throw Internal.missingRequiredFields(value, "value", ref, "ref");
        }
        return new Track(value, ref, super.buildUnknownFields());
      }
    }
  }

  /**
   * Heading, relative to a reference north.
   */
  public static final class Heading extends Message<Heading, Heading.Builder> {
    public static final ProtoAdapter<Heading> ADAPTER = new ProtoAdapter_Heading();

    private static final long serialVersionUID = 0L;

    public static final Double DEFAULT_VALUE = 0.0D;

    public static final ReferenceNorth DEFAULT_REF = ReferenceNorth.REFERENCE_NORTH_MAGNETIC;

    @WireField(
        adapter = "com.squareup.wire.ProtoAdapter#DOUBLE",
        label = WireField.Label.REQUIRED,
        tag = 1
    )
    public final Double value;

    @WireField(
        adapter = "ltpb.GPSData$ReferenceNorth#ADAPTER",
        label = WireField.Label.REQUIRED,
        tag = 2
    )
    public final ReferenceNorth ref;

    public Heading(Double value, ReferenceNorth ref) {
      this(value, ref, ByteString.EMPTY);
    }

    public Heading(Double value, ReferenceNorth ref, ByteString unknownFields) {
      super(ADAPTER, unknownFields);
      this.value = value;
      this.ref = ref;
    }

    @Override
    public Builder newBuilder() {
      Builder builder = new Builder();
      builder.value = value;
      builder.ref = ref;
      builder.addUnknownFields(unknownFields());
      return builder;
    }

    /**
     * Direct equals calls on value and ref rely on the required-field check in build.
     */
    @Override
    public boolean equals(Object other) {
      if (other == this) return true;
      if (!(other instanceof Heading)) return false;
      Heading o = (Heading) other;
      return unknownFields().equals(o.unknownFields())
          && value.equals(o.value)
          && ref.equals(o.ref);
    }

    @Override
    public int hashCode() {
      int result = hashCode;
      if (result == 0) {
        result = unknownFields().hashCode();
        result = result * 37 + value.hashCode();
        result = result * 37 + ref.hashCode();
        hashCode = result;
      }
      return result;
    }

    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append(", value=").append(value);
      builder.append(", ref=").append(ref);
      return builder.replace(0, 2, "Heading{").append('}').toString();
    }

    private static final class ProtoAdapter_Heading extends ProtoAdapter<Heading> {
      public ProtoAdapter_Heading() {
        super(FieldEncoding.LENGTH_DELIMITED, Heading.class);
      }

      @Override
      public int encodedSize(Heading value) {
        return ProtoAdapter.DOUBLE.encodedSizeWithTag(1, value.value)
            + ReferenceNorth.ADAPTER.encodedSizeWithTag(2, value.ref)
            + value.unknownFields().size();
      }

      @Override
      public void encode(ProtoWriter writer, Heading value) throws IOException {
        ProtoAdapter.DOUBLE.encodeWithTag(writer, 1, value.value);
        ReferenceNorth.ADAPTER.encodeWithTag(writer, 2, value.ref);
        writer.writeBytes(value.unknownFields());
      }

      /**
       * As in Track, an unknown ref number leaves ref unset, and build then rejects the message
       * even though the raw value was saved.
       */
      @Override
      public Heading decode(ProtoReader reader) throws IOException {
        Builder builder = new Builder();
        long token = reader.beginMessage();
        for (int tag; (tag = reader.nextTag()) != -1;) {
          switch (tag) {
            case 1: {
              builder.value(ProtoAdapter.DOUBLE.decode(reader));
              break;
            }
            case 2: {
              try {
                builder.ref(ReferenceNorth.ADAPTER.decode(reader));
              } catch (ProtoAdapter.EnumConstantNotFoundException e) {
                builder.addUnknownField(tag, FieldEncoding.VARINT, (long) e.value);
              }
              break;
            }
            default: {
              FieldEncoding fieldEncoding = reader.peekFieldEncoding();
              Object value = fieldEncoding.rawProtoAdapter().decode(reader);
              builder.addUnknownField(tag, fieldEncoding, value);
            }
          }
        }
        reader.endMessage(token);
        return builder.build();
      }

      /**
       * Only unknown bytes are removed; value and ref are kept.
       */
      @Override
      public Heading redact(Heading value) {
        Builder builder = value.newBuilder();
        builder.clearUnknownFields();
        return builder.build();
      }
    }

    public static final class Builder extends Message.Builder<Heading, Builder> {
      public Double value;

      public ReferenceNorth ref;

      public Builder() {
      }

      public Builder value(Double value) {
        this.value = value;
        return this;
      }

      public Builder ref(ReferenceNorth ref) {
        this.ref = ref;
        return this;
      }

      /**
       * Throws if either value or ref was never set; otherwise the message is built with the
       * collected unknown fields.
       */
      @Override
      public Heading build() {
        if (value == null
            || ref == null) {
          throw Internal.missingRequiredFields(value, "value", ref, "ref");
        }
        return new Heading(value, ref, super.buildUnknownFields());
      }
    }
  }

  /**
   * Altitude, relative to a reference level.
   */
  public static final class Altitude extends Message<Altitude, Altitude.Builder> {
    public static final ProtoAdapter<Altitude> ADAPTER = new ProtoAdapter_Altitude();

    private static final long serialVersionUID = 0L;

    public static final Double DEFAULT_VALUE = 0.0D;

    /**
     * Sea level is the only constant available, so it is both the default and the only accepted
     * ref.
     */
    public static final ReferenceAltitude DEFAULT_REF = ReferenceAltitude.REFERENCE_ALTITUDE_SEA_LEVEL;

    @WireField(
        adapter = "com.squareup.wire.ProtoAdapter#DOUBLE",
        label = WireField.Label.REQUIRED,
        tag = 1
    )
    public final Double value;

    @WireField(
        adapter = "ltpb.GPSData$ReferenceAltitude#ADAPTER",
        label = WireField.Label.REQUIRED,
        tag = 2
    )
    public final ReferenceAltitude ref;

    public Altitude(Double value, ReferenceAltitude ref) {
      this(value, ref, ByteString.EMPTY);
    }

    public Altitude(Double value, ReferenceAltitude ref, ByteString unknownFields) {
      super(ADAPTER, unknownFields);
      this.value = value;
      this.ref = ref;
    }

    @Override
    public Builder newBuilder() {
      Builder builder = new Builder();
      builder.value = value;
      builder.ref = ref;
      builder.addUnknownFields(unknownFields());
      return builder;
    }

    @Override
    public boolean equals(Object other) {
      if (other == this) return true;
      if (!(other instanceof Altitude)) return false;
      Altitude o = (Altitude) other;
      return unknownFields().equals(o.unknownFields())
          && value.equals(o.value)
          && ref.equals(o.ref);
    }

    @Override
    public int hashCode() {
      int result = hashCode;
      if (result == 0) {
        result = unknownFields().hashCode();
        result = result * 37 + value.hashCode();
        result = result * 37 + ref.hashCode();
        hashCode = result;
      }
      return result;
    }

    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append(", value=").append(value);
      builder.append(", ref=").append(ref);
      return builder.replace(0, 2, "Altitude{").append('}').toString();
    }

    private static final class ProtoAdapter_Altitude extends ProtoAdapter<Altitude> {
      public ProtoAdapter_Altitude() {
        super(FieldEncoding.LENGTH_DELIMITED, Altitude.class);
      }

      @Override
      public int encodedSize(Altitude value) {
        return ProtoAdapter.DOUBLE.encodedSizeWithTag(1, value.value)
            + ReferenceAltitude.ADAPTER.encodedSizeWithTag(2, value.ref)
            + value.unknownFields().size();
      }

      @Override
      public void encode(ProtoWriter writer, Altitude value) throws IOException {
        ProtoAdapter.DOUBLE.encodeWithTag(writer, 1, value.value);
        ReferenceAltitude.ADAPTER.encodeWithTag(writer, 2, value.ref);
        writer.writeBytes(value.unknownFields());
      }

      /**
       * Any ref number other than 0 is saved as an unknown field and leaves ref null, so build
       * then throws and decoding fails.
       */
      @Override
      public Altitude decode(ProtoReader reader) throws IOException {
        Builder builder = new Builder();
        long token = reader.beginMessage();
        for (int tag; (tag = reader.nextTag()) != -1;) {
          switch (tag) {
            case 1: {
              builder.value(ProtoAdapter.DOUBLE.decode(reader));
              break;
            }
            case 2: {
              try {
                builder.ref(ReferenceAltitude.ADAPTER.decode(reader));
              } catch (ProtoAdapter.EnumConstantNotFoundException e) {
                builder.addUnknownField(tag, FieldEncoding.VARINT, (long) e.value);
              }
              break;
            }
            default: {
              FieldEncoding fieldEncoding = reader.peekFieldEncoding();
              Object value = fieldEncoding.rawProtoAdapter().decode(reader);
              builder.addUnknownField(tag, fieldEncoding, value);
            }
          }
        }
        reader.endMessage(token);
        return builder.build();
      }

      /**
       * Drops unknown bytes only; the two required fields are carried over.
       */
      @Override
      public Altitude redact(Altitude value) {
        Builder builder = value.newBuilder();
        builder.clearUnknownFields();
        return builder.build();
      }
    }

    public static final class Builder extends Message.Builder<Altitude, Builder> {
      public Double value;

      public ReferenceAltitude ref;

      public Builder() {
      }

      public Builder value(Double value) {
        this.value = value;
        return this;
      }

      public Builder ref(ReferenceAltitude ref) {
        this.ref = ref;
        return this;
      }

      /**
       * Rejects a builder missing value or ref, naming the missing ones through
       * Internal.missingRequiredFields.
       */
      @Override
      public Altitude build() {
        if (value == null
            || ref == null) {
          throw Internal.missingRequiredFields(value, "value", ref, "ref");
        }
        return new Altitude(value, ref, super.buildUnknownFields());
      }
    }
  }
}
