/*
 * Defines an immutable protobuf message of camera view settings together with its Wire
 * serialization. The outer message holds sixteen optional fields: numbers, flags, six enums and
 * two nested messages. Each nested message and enum carries its own adapter, and a private adapter
 * at the end turns the whole tree into and out of protobuf bytes. Values are gathered in a
 * Builder, frozen by build(), and turned back into a builder through newBuilder(); decoding reads
 * tags into a fresh Builder, keeps tags and enum numbers it does not recognize as unknown fields
 * so they survive a round trip, and ends with build().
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
 * Each field is stored exactly as given. A null field means unset: it is left out of encoding,
 * equals treats it as matching only another null, and toString omits it.
 */
public final class ViewPreferences extends Message<ViewPreferences, ViewPreferences.Builder> {
  /**
   * This shared adapter is handed to the Message base by every constructor. Encoding, decoding and
   * redaction of this type all go through it.
   */
  public static final ProtoAdapter<ViewPreferences> ADAPTER = new ProtoAdapter_ViewPreferences();

  private static final long serialVersionUID = 0L;

  /**
   * None of the DEFAULT_ constants is read by the constructors, the Builder or the adapter in this
   * class. A field left unset therefore stays null rather than taking one of these values, so any
   * fallback has to be applied by the code reading the field.
   */
  public static final Float DEFAULT_F_NUMBER = 0.0f;

  public static final Float DEFAULT_EV_OFFSET = 0.0f;

  public static final Boolean DEFAULT_DISABLE_CROPPING = false;

  public static final HDRMode DEFAULT_HDR_MODE = HDRMode.HDR_MODE_NONE;

  public static final ViewPresets DEFAULT_VIEW_PRESET = ViewPresets.VIEW_PRESET_NONE;

  /**
   * This default, like every enum default here, is the constant numbered 0. SCENE_MODE_NONE is
   * numbered 5, so the default scene mode is PORTRAIT rather than NONE.
   */
  public static final SceneMode DEFAULT_SCENE_MODE = SceneMode.SCENE_MODE_PORTRAIT;

  public static final AWBMode DEFAULT_AWB_MODE = AWBMode.AWB_MODE_AUTO;

  public static final Orientation DEFAULT_ORIENTATION = Orientation.ORIENTATION_NORMAL;

  public static final Float DEFAULT_IMAGE_GAIN = 0.0f;

  public static final Long DEFAULT_IMAGE_EXPOSURE = 0L;

  public static final Integer DEFAULT_USER_RATING = 0;

  public static final AspectRatio DEFAULT_ASPECT_RATIO = AspectRatio.ASPECT_RATIO_4_3;

  public static final Boolean DEFAULT_IS_ON_TRIPOD = false;

  public static final Float DEFAULT_QC_LUX_INDEX = 0.0f;

  /**
   * Tags 1 through 17 below are the wire keys, but no field uses tag 8. A tag-8 value read from
   * the wire is stored in unknownFields by decode's default branch.
   */
  @WireField(
      tag = 1,
      adapter = "com.squareup.wire.ProtoAdapter#FLOAT"
  )
  public final Float f_number;

  @WireField(
      tag = 2,
      adapter = "com.squareup.wire.ProtoAdapter#FLOAT"
  )
  public final Float ev_offset;

  @WireField(
      tag = 3,
      adapter = "com.squareup.wire.ProtoAdapter#BOOL"
  )
  public final Boolean disable_cropping;

  @WireField(
      tag = 4,
      adapter = "ltpb.ViewPreferences$HDRMode#ADAPTER"
  )
  public final HDRMode hdr_mode;

  @WireField(
      tag = 5,
      adapter = "ltpb.ViewPreferences$ViewPresets#ADAPTER"
  )
  public final ViewPresets view_preset;

  @WireField(
      tag = 6,
      adapter = "ltpb.ViewPreferences$SceneMode#ADAPTER"
  )
  public final SceneMode scene_mode;

  @WireField(
      tag = 7,
      adapter = "ltpb.ViewPreferences$AWBMode#ADAPTER"
  )
  public final AWBMode awb_mode;

  @WireField(
      tag = 9,
      adapter = "ltpb.ViewPreferences$Orientation#ADAPTER"
  )
  public final Orientation orientation;

  @WireField(
      tag = 10,
      adapter = "com.squareup.wire.ProtoAdapter#FLOAT"
  )
  public final Float image_gain;

  /**
   * Encoded as an unsigned 64-bit varint but held in a signed Long. Wire values above
   * Long.MAX_VALUE therefore appear as negative numbers, so arithmetic and comparisons must treat
   * the bits as unsigned.
   */
  @WireField(
      tag = 11,
      adapter = "com.squareup.wire.ProtoAdapter#UINT64"
  )
  public final Long image_exposure;

  /**
   * Encoded as an unsigned 32-bit varint but held in a signed Integer. Values above
   * Integer.MAX_VALUE read as negative.
   */
  @WireField(
      tag = 12,
      adapter = "com.squareup.wire.ProtoAdapter#UINT32"
  )
  public final Integer user_rating;

  @WireField(
      tag = 13,
      adapter = "ltpb.ViewPreferences$AspectRatio#ADAPTER"
  )
  public final AspectRatio aspect_ratio;

  /**
   * A Crop made through its Builder always has both start and size set, because that build()
   * rejects a missing one.
   */
  @WireField(
      tag = 14,
      adapter = "ltpb.ViewPreferences$Crop#ADAPTER"
  )
  public final Crop crop;

  /**
   * A ChannelGain made through its Builder always has all four channels set, because that build()
   * rejects any missing one.
   */
  @WireField(
      tag = 15,
      adapter = "ltpb.ViewPreferences$ChannelGain#ADAPTER"
  )
  public final ChannelGain awb_gains;

  @WireField(
      tag = 16,
      adapter = "com.squareup.wire.ProtoAdapter#BOOL"
  )
  public final Boolean is_on_tripod;

  @WireField(
      tag = 17,
      adapter = "com.squareup.wire.ProtoAdapter#FLOAT"
  )
  public final Float qc_lux_index;

  public ViewPreferences(Float f_number, Float ev_offset, Boolean disable_cropping,
      HDRMode hdr_mode, ViewPresets view_preset, SceneMode scene_mode, AWBMode awb_mode,
      Orientation orientation, Float image_gain, Long image_exposure, Integer user_rating,
      AspectRatio aspect_ratio, Crop crop, ChannelGain awb_gains, Boolean is_on_tripod,
      Float qc_lux_index) {
    // Passes ByteString.EMPTY, so a message created this way carries no unknown fields.
    this(f_number, ev_offset, disable_cropping, hdr_mode, view_preset, scene_mode, awb_mode, orientation, image_gain, image_exposure, user_rating, aspect_ratio, crop, awb_gains, is_on_tripod, qc_lux_index, ByteString.EMPTY);
  }

  public ViewPreferences(Float f_number, Float ev_offset, Boolean disable_cropping,
      HDRMode hdr_mode, ViewPresets view_preset, SceneMode scene_mode, AWBMode awb_mode,
      Orientation orientation, Float image_gain, Long image_exposure, Integer user_rating,
      AspectRatio aspect_ratio, Crop crop, ChannelGain awb_gains, Boolean is_on_tripod,
      Float qc_lux_index, ByteString unknownFields) {
    // The adapter and the unknown-field bytes go to the base class, which returns them from
    // adapter() and unknownFields(). Encode writes those bytes back after the known fields.
    super(ADAPTER, unknownFields);
    // Arguments are assigned with no null checks and no default substitution. The Builder and the
    // decoder both reach this constructor through build().
    this.f_number = f_number;
    this.ev_offset = ev_offset;
    this.disable_cropping = disable_cropping;
    this.hdr_mode = hdr_mode;
    this.view_preset = view_preset;
    this.scene_mode = scene_mode;
    this.awb_mode = awb_mode;
    this.orientation = orientation;
    this.image_gain = image_gain;
    this.image_exposure = image_exposure;
    this.user_rating = user_rating;
    this.aspect_ratio = aspect_ratio;
    this.crop = crop;
    this.awb_gains = awb_gains;
    this.is_on_tripod = is_on_tripod;
    this.qc_lux_index = qc_lux_index;
  }

  @Override
  public Builder newBuilder() {
    // Copies every field and the unknown-field bytes into a fresh Builder, so calling build() on
    // the untouched result yields a message equal to this one. Nested Crop and ChannelGain objects
    // are shared by reference, not copied.
    Builder builder = new Builder();
    builder.f_number = f_number;
    builder.ev_offset = ev_offset;
    builder.disable_cropping = disable_cropping;
    builder.hdr_mode = hdr_mode;
    builder.view_preset = view_preset;
    builder.scene_mode = scene_mode;
    builder.awb_mode = awb_mode;
    builder.orientation = orientation;
    builder.image_gain = image_gain;
    builder.image_exposure = image_exposure;
    builder.user_rating = user_rating;
    builder.aspect_ratio = aspect_ratio;
    builder.crop = crop;
    builder.awb_gains = awb_gains;
    builder.is_on_tripod = is_on_tripod;
    builder.qc_lux_index = qc_lux_index;
    builder.addUnknownFields(unknownFields());
    return builder;
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof ViewPreferences)) return false;
    ViewPreferences o = (ViewPreferences) other;
    // Two messages are equal only when their unknown-field bytes and all sixteen fields match.
    // Internal.equals counts two nulls as equal, so an unset field differs from one set to its
    // default: f_number null against f_number 0.0f compares unequal.
    return unknownFields().equals(o.unknownFields())
        && Internal.equals(f_number, o.f_number)
        && Internal.equals(ev_offset, o.ev_offset)
        && Internal.equals(disable_cropping, o.disable_cropping)
        && Internal.equals(hdr_mode, o.hdr_mode)
        && Internal.equals(view_preset, o.view_preset)
        && Internal.equals(scene_mode, o.scene_mode)
        && Internal.equals(awb_mode, o.awb_mode)
        && Internal.equals(orientation, o.orientation)
        && Internal.equals(image_gain, o.image_gain)
        && Internal.equals(image_exposure, o.image_exposure)
        && Internal.equals(user_rating, o.user_rating)
        && Internal.equals(aspect_ratio, o.aspect_ratio)
        && Internal.equals(crop, o.crop)
        && Internal.equals(awb_gains, o.awb_gains)
        && Internal.equals(is_on_tripod, o.is_on_tripod)
        && Internal.equals(qc_lux_index, o.qc_lux_index);
  }

  @Override
  public int hashCode() {
    // The hash is cached in the inherited hashCode field, where 0 means not yet computed; a hash
    // that really comes out as 0 is simply recomputed on each call.
    int result = hashCode;
    if (result == 0) {
      result = unknownFields().hashCode();
      // Each step multiplies the running value by 37 and adds the next field's hash, or 0 for
      // null, in the same field order equals checks. With only f_number set, the result is h·37^16
      // + hash(f_number)·37^15 in wrapping int arithmetic, where h is the unknown-field hash.
      result = result * 37 + (f_number != null ? f_number.hashCode() : 0);
      result = result * 37 + (ev_offset != null ? ev_offset.hashCode() : 0);
      result = result * 37 + (disable_cropping != null ? disable_cropping.hashCode() : 0);
      result = result * 37 + (hdr_mode != null ? hdr_mode.hashCode() : 0);
      result = result * 37 + (view_preset != null ? view_preset.hashCode() : 0);
      result = result * 37 + (scene_mode != null ? scene_mode.hashCode() : 0);
      result = result * 37 + (awb_mode != null ? awb_mode.hashCode() : 0);
      result = result * 37 + (orientation != null ? orientation.hashCode() : 0);
      result = result * 37 + (image_gain != null ? image_gain.hashCode() : 0);
      result = result * 37 + (image_exposure != null ? image_exposure.hashCode() : 0);
      result = result * 37 + (user_rating != null ? user_rating.hashCode() : 0);
      result = result * 37 + (aspect_ratio != null ? aspect_ratio.hashCode() : 0);
      result = result * 37 + (crop != null ? crop.hashCode() : 0);
      result = result * 37 + (awb_gains != null ? awb_gains.hashCode() : 0);
      result = result * 37 + (is_on_tripod != null ? is_on_tripod.hashCode() : 0);
      result = result * 37 + (qc_lux_index != null ? qc_lux_index.hashCode() : 0);
      hashCode = result;
    }
    return result;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    // Every present field is appended with a leading ", ", and the replace below swaps the first
    // two characters for the type name and brace. So ", ev_offset=1.5" becomes
    // "ViewPreferences{ev_offset=1.5}".
    if (f_number != null) builder.append(", f_number=").append(f_number);
    if (ev_offset != null) builder.append(", ev_offset=").append(ev_offset);
    if (disable_cropping != null) builder.append(", disable_cropping=").append(disable_cropping);
    if (hdr_mode != null) builder.append(", hdr_mode=").append(hdr_mode);
    if (view_preset != null) builder.append(", view_preset=").append(view_preset);
    if (scene_mode != null) builder.append(", scene_mode=").append(scene_mode);
    if (awb_mode != null) builder.append(", awb_mode=").append(awb_mode);
    if (orientation != null) builder.append(", orientation=").append(orientation);
    if (image_gain != null) builder.append(", image_gain=").append(image_gain);
    if (image_exposure != null) builder.append(", image_exposure=").append(image_exposure);
    if (user_rating != null) builder.append(", user_rating=").append(user_rating);
    if (aspect_ratio != null) builder.append(", aspect_ratio=").append(aspect_ratio);
    if (crop != null) builder.append(", crop=").append(crop);
    if (awb_gains != null) builder.append(", awb_gains=").append(awb_gains);
    if (is_on_tripod != null) builder.append(", is_on_tripod=").append(is_on_tripod);
    if (qc_lux_index != null) builder.append(", qc_lux_index=").append(qc_lux_index);
    // When no field is set the buffer is empty; replace clamps its end index to the length and the
    // result is "ViewPreferences{}".
    return builder.replace(0, 2, "ViewPreferences{").append('}').toString();
  }

  /**
   * This mutable builder has no synchronization. Its public fields may be set directly or through
   * the chaining setters, and nothing is validated until build(), which here accepts any mix of
   * nulls.
   */
  public static final class Builder extends Message.Builder<ViewPreferences, Builder> {
    public Float f_number;

    public Float ev_offset;

    public Boolean disable_cropping;

    public HDRMode hdr_mode;

    public ViewPresets view_preset;

    public SceneMode scene_mode;

    public AWBMode awb_mode;

    public Orientation orientation;

    public Float image_gain;

    public Long image_exposure;

    public Integer user_rating;

    public AspectRatio aspect_ratio;

    public Crop crop;

    public ChannelGain awb_gains;

    public Boolean is_on_tripod;

    public Float qc_lux_index;

    public Builder() {
    }

    /**
     * Each setter overwrites the previous value and returns this for chaining. Passing null clears
     * the field back to unset.
     */
    public Builder f_number(Float f_number) {
      this.f_number = f_number;
      return this;
    }

    public Builder ev_offset(Float ev_offset) {
      this.ev_offset = ev_offset;
      return this;
    }

    public Builder disable_cropping(Boolean disable_cropping) {
      this.disable_cropping = disable_cropping;
      return this;
    }

    public Builder hdr_mode(HDRMode hdr_mode) {
      this.hdr_mode = hdr_mode;
      return this;
    }

    public Builder view_preset(ViewPresets view_preset) {
      this.view_preset = view_preset;
      return this;
    }

    public Builder scene_mode(SceneMode scene_mode) {
      this.scene_mode = scene_mode;
      return this;
    }

    public Builder awb_mode(AWBMode awb_mode) {
      this.awb_mode = awb_mode;
      return this;
    }

    public Builder orientation(Orientation orientation) {
      this.orientation = orientation;
      return this;
    }

    public Builder image_gain(Float image_gain) {
      this.image_gain = image_gain;
      return this;
    }

    public Builder image_exposure(Long image_exposure) {
      this.image_exposure = image_exposure;
      return this;
    }

    public Builder user_rating(Integer user_rating) {
      this.user_rating = user_rating;
      return this;
    }

    public Builder aspect_ratio(AspectRatio aspect_ratio) {
      this.aspect_ratio = aspect_ratio;
      return this;
    }

    public Builder crop(Crop crop) {
      this.crop = crop;
      return this;
    }

    public Builder awb_gains(ChannelGain awb_gains) {
      this.awb_gains = awb_gains;
      return this;
    }

    public Builder is_on_tripod(Boolean is_on_tripod) {
      this.is_on_tripod = is_on_tripod;
      return this;
    }

    public Builder qc_lux_index(Float qc_lux_index) {
      this.qc_lux_index = qc_lux_index;
      return this;
    }

    @Override
    public ViewPreferences build() {
      // Builds the message from the current field values plus the unknown fields gathered through
      // addUnknownField or addUnknownFields. The builder stays usable, and later changes to its
      // fields do not reach the returned message.
      return new ViewPreferences(f_number, ev_offset, disable_cropping, hdr_mode, view_preset, scene_mode, awb_mode, orientation, image_gain, image_exposure, user_rating, aspect_ratio, crop, awb_gains, is_on_tripod, qc_lux_index, super.buildUnknownFields());
    }
  }

  /**
   * Pairs a start point with a size, both Point2F values that the wire format marks required.
   */
  public static final class Crop extends Message<Crop, Crop.Builder> {
    public static final ProtoAdapter<Crop> ADAPTER = new ProtoAdapter_Crop();

    private static final long serialVersionUID = 0L;

    @WireField(
        tag = 1,
        adapter = "ltpb.Point2F#ADAPTER",
        label = WireField.Label.REQUIRED
    )
    public final Point2F start;

    @WireField(
        tag = 2,
        adapter = "ltpb.Point2F#ADAPTER",
        label = WireField.Label.REQUIRED
    )
    public final Point2F size;

    public Crop(Point2F start, Point2F size) {
      // Neither constructor checks for null; only Builder.build() enforces the required fields.
      // The equals and hashCode methods below assume both points are non-null.
      this(start, size, ByteString.EMPTY);
    }

    public Crop(Point2F start, Point2F size, ByteString unknownFields) {
      super(ADAPTER, unknownFields);
      this.start = start;
      this.size = size;
    }

    @Override
    public Builder newBuilder() {
      Builder builder = new Builder();
      builder.start = start;
      builder.size = size;
      builder.addUnknownFields(unknownFields());
      return builder;
    }

    @Override
    public boolean equals(Object other) {
      if (other == this) return true;
      if (!(other instanceof Crop)) return false;
      Crop o = (Crop) other;
      // Calls start.equals and size.equals directly instead of a null-safe helper, relying on both
      // required points being set.
      return unknownFields().equals(o.unknownFields())
          && start.equals(o.start)
          && size.equals(o.size);
    }

    @Override
    public int hashCode() {
      // Uses the same caching scheme as the outer hashCode, with 0 meaning not yet computed,
      // followed by two multiply-by-37 steps.
      int result = hashCode;
      if (result == 0) {
        result = unknownFields().hashCode();
        result = result * 37 + start.hashCode();
        result = result * 37 + size.hashCode();
        hashCode = result;
      }
      return result;
    }

    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      // Both fields are always printed, so the leading ", " is always present for replace to
      // strip.
      builder.append(", start=").append(start);
      builder.append(", size=").append(size);
      return builder.replace(0, 2, "Crop{").append('}').toString();
    }

    public static final class Builder extends Message.Builder<Crop, Builder> {
      public Point2F start;

      public Point2F size;

      public Builder() {
      }

      public Builder start(Point2F start) {
        this.start = start;
        return this;
      }

      public Builder size(Point2F size) {
        this.size = size;
        return this;
      }

      @Override
      public Crop build() {
        // Throws IllegalStateException naming every missing required field; with only size set,
        // the message names just "start". Decoding fails the same way when a Crop's bytes lack tag
        // 1 or 2.
        if (start == null
            || size == null) {
          throw Internal.missingRequiredFields(start, "start",
              size, "size");
        }
        return new Crop(start, size, super.buildUnknownFields());
      }
    }

    /**
     * Handles Crop as a length-delimited nested message. encodedSize must equal the byte count
     * encode writes, because the writer uses it as the length prefix in front of the nested bytes.
     */
    private static final class ProtoAdapter_Crop extends ProtoAdapter<Crop> {
      public ProtoAdapter_Crop() {
        super(FieldEncoding.LENGTH_DELIMITED, Crop.class);
      }

      @Override
      public int encodedSize(Crop value) {
        return Point2F.ADAPTER.encodedSizeWithTag(1, value.start)
            + Point2F.ADAPTER.encodedSizeWithTag(2, value.size)
            + value.unknownFields().size();
      }

      @Override
      public void encode(ProtoWriter writer, Crop value) throws IOException {
        // Writes tag 1, then tag 2, then the raw unknown-field bytes. A decoded and re-encoded
        // Crop keeps its unrecognized fields, now placed after the known ones.
        Point2F.ADAPTER.encodeWithTag(writer, 1, value.start);
        Point2F.ADAPTER.encodeWithTag(writer, 2, value.size);
        writer.writeBytes(value.unknownFields());
      }

      @Override
      public Crop decode(ProtoReader reader) throws IOException {
        Builder builder = new Builder();
        // beginMessage and endMessage must bracket the loop with the same token so the reader
        // returns to the enclosing message's position. nextTag() returns -1 at the end of this
        // nested message.
        long token = reader.beginMessage();
        for (int tag; (tag = reader.nextTag()) != -1;) {
          switch (tag) {
            // If a tag appears twice, the later value replaces the earlier one in the builder.
            case 1: builder.start(Point2F.ADAPTER.decode(reader)); break;
            case 2: builder.size(Point2F.ADAPTER.decode(reader)); break;
            default: {
              // Any other tag is decoded raw according to its wire encoding and kept as an unknown
              // field, so encode can write it back.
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
      public Crop redact(Crop value) {
        // Passes both points through Point2F's adapter and drops the unknown fields. build() then
        // checks again that both points are present.
        Builder builder = value.newBuilder();
        builder.start = Point2F.ADAPTER.redact(builder.start);
        builder.size = Point2F.ADAPTER.redact(builder.size);
        builder.clearUnknownFields();
        return builder.build();
      }
    }
  }

  /**
   * Holds four required float gains, r, g_r, g_b and b, each written as a fixed 32-bit float under
   * tags 1 to 4.
   */
  public static final class ChannelGain extends Message<ChannelGain, ChannelGain.Builder> {
    public static final ProtoAdapter<ChannelGain> ADAPTER = new ProtoAdapter_ChannelGain();

    private static final long serialVersionUID = 0L;

    /**
     * These defaults are not applied anywhere in this class. A missing channel makes build() throw
     * instead of falling back to 0.
     */
    public static final Float DEFAULT_R = 0.0f;

    public static final Float DEFAULT_G_R = 0.0f;

    public static final Float DEFAULT_G_B = 0.0f;

    public static final Float DEFAULT_B = 0.0f;

    @WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
        label = WireField.Label.REQUIRED
    )
    public final Float r;

    @WireField(
        tag = 2,
        adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
        label = WireField.Label.REQUIRED
    )
    public final Float g_r;

    @WireField(
        tag = 3,
        adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
        label = WireField.Label.REQUIRED
    )
    public final Float g_b;

    @WireField(
        tag = 4,
        adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
        label = WireField.Label.REQUIRED
    )
    public final Float b;

    public ChannelGain(Float r, Float g_r, Float g_b, Float b) {
      this(r, g_r, g_b, b, ByteString.EMPTY);
    }

    public ChannelGain(Float r, Float g_r, Float g_b, Float b, ByteString unknownFields) {
      super(ADAPTER, unknownFields);
      this.r = r;
      this.g_r = g_r;
      this.g_b = g_b;
      this.b = b;
    }

    @Override
    public Builder newBuilder() {
      Builder builder = new Builder();
      builder.r = r;
      builder.g_r = g_r;
      builder.g_b = g_b;
      builder.b = b;
      builder.addUnknownFields(unknownFields());
      return builder;
    }

    @Override
    public boolean equals(Object other) {
      if (other == this) return true;
      if (!(other instanceof ChannelGain)) return false;
      ChannelGain o = (ChannelGain) other;
      // Uses Float.equals on each channel, which compares bit patterns: two NaN gains are equal,
      // while 0.0f and -0.0f are not.
      return unknownFields().equals(o.unknownFields())
          && r.equals(o.r)
          && g_r.equals(o.g_r)
          && g_b.equals(o.g_b)
          && b.equals(o.b);
    }

    @Override
    public int hashCode() {
      // Same caching scheme as the other messages, folding in the four channel hashes in tag
      // order.
      int result = hashCode;
      if (result == 0) {
        result = unknownFields().hashCode();
        result = result * 37 + r.hashCode();
        result = result * 37 + g_r.hashCode();
        result = result * 37 + g_b.hashCode();
        result = result * 37 + b.hashCode();
        hashCode = result;
      }
      return result;
    }

    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append(", r=").append(r);
      builder.append(", g_r=").append(g_r);
      builder.append(", g_b=").append(g_b);
      builder.append(", b=").append(b);
      return builder.replace(0, 2, "ChannelGain{").append('}').toString();
    }

    public static final class Builder extends Message.Builder<ChannelGain, Builder> {
      public Float r;

      public Float g_r;

      public Float g_b;

      public Float b;

      public Builder() {
      }

      public Builder r(Float r) {
        this.r = r;
        return this;
      }

      public Builder g_r(Float g_r) {
        this.g_r = g_r;
        return this;
      }

      public Builder g_b(Float g_b) {
        this.g_b = g_b;
        return this;
      }

      public Builder b(Float b) {
        this.b = b;
        return this;
      }

      @Override
      public ChannelGain build() {
        // Throws a single exception that lists every absent channel. Building with only r and b
        // set reports both g_r and g_b.
        if (r == null
            || g_r == null
            || g_b == null
            || b == null) {
          throw Internal.missingRequiredFields(r, "r",
              g_r, "g_r",
              g_b, "g_b",
              b, "b");
        }
        return new ChannelGain(r, g_r, g_b, b, super.buildUnknownFields());
      }
    }

    /**
     * Handles ChannelGain as a length-delimited nested message; its size must match what encode
     * writes, for the same length-prefix reason as Crop.
     */
    private static final class ProtoAdapter_ChannelGain extends ProtoAdapter<ChannelGain> {
      public ProtoAdapter_ChannelGain() {
        super(FieldEncoding.LENGTH_DELIMITED, ChannelGain.class);
      }

      @Override
      public int encodedSize(ChannelGain value) {
        // Each present float costs a one-byte key plus four data bytes, so a built ChannelGain
        // with no unknown fields measures 4 × 5 = 20 bytes.
        return ProtoAdapter.FLOAT.encodedSizeWithTag(1, value.r)
            + ProtoAdapter.FLOAT.encodedSizeWithTag(2, value.g_r)
            + ProtoAdapter.FLOAT.encodedSizeWithTag(3, value.g_b)
            + ProtoAdapter.FLOAT.encodedSizeWithTag(4, value.b)
            + value.unknownFields().size();
      }

      @Override
      public void encode(ProtoWriter writer, ChannelGain value) throws IOException {
        // Writes the four channels in tag order, followed by the unknown bytes.
        ProtoAdapter.FLOAT.encodeWithTag(writer, 1, value.r);
        ProtoAdapter.FLOAT.encodeWithTag(writer, 2, value.g_r);
        ProtoAdapter.FLOAT.encodeWithTag(writer, 3, value.g_b);
        ProtoAdapter.FLOAT.encodeWithTag(writer, 4, value.b);
        writer.writeBytes(value.unknownFields());
      }

      @Override
      public ChannelGain decode(ProtoReader reader) throws IOException {
        Builder builder = new Builder();
        long token = reader.beginMessage();
        // Reads tags until the end of the nested message. A repeated tag keeps its last value, and
        // unrecognized tags are stored raw. The closing build() throws if any of the four channels
        // never appeared.
        for (int tag; (tag = reader.nextTag()) != -1;) {
          switch (tag) {
            case 1: builder.r(ProtoAdapter.FLOAT.decode(reader)); break;
            case 2: builder.g_r(ProtoAdapter.FLOAT.decode(reader)); break;
            case 3: builder.g_b(ProtoAdapter.FLOAT.decode(reader)); break;
            case 4: builder.b(ProtoAdapter.FLOAT.decode(reader)); break;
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

      @Override
      public ChannelGain redact(ChannelGain value) {
        // Keeps all four gains unchanged and only strips the unknown fields.
        Builder builder = value.newBuilder();
        builder.clearUnknownFields();
        return builder.build();
      }
    }
  }

  /**
   * Each constant carries a fixed wire number returned by getValue(). That number, not ordinal(),
   * is what the adapter writes, so constants can be reordered in source only if their numbers stay
   * the same.
   */
  public enum AspectRatio implements WireEnum {
    ASPECT_RATIO_4_3(0),

    ASPECT_RATIO_16_9(1);

    public static final ProtoAdapter<AspectRatio> ADAPTER = new ProtoAdapter_AspectRatio();

    private final int value;

    AspectRatio(int value) {
      this.value = value;
    }

    /**
     * Return the constant for {@code value} or null.
     */
    public static AspectRatio fromValue(int value) {
      // Returning null for an unlisted number is what makes the adapter throw
      // EnumConstantNotFoundException while decoding. For example, 2 returns null here.
      switch (value) {
        case 0: return ASPECT_RATIO_4_3;
        case 1: return ASPECT_RATIO_16_9;
        default: return null;
      }
    }

    @Override
    public int getValue() {
      return value;
    }

    /**
     * Writes getValue() as a varint and reads a number back through fromValue above.
     */
    private static final class ProtoAdapter_AspectRatio extends EnumAdapter<AspectRatio> {
      ProtoAdapter_AspectRatio() {
        super(AspectRatio.class);
      }

      @Override
      protected AspectRatio fromValue(int value) {
        return AspectRatio.fromValue(value);
      }
    }
  }

  public enum Orientation implements WireEnum {
    ORIENTATION_NORMAL(0),

    ORIENTATION_ROT90_CW(1),

    ORIENTATION_ROT90_CCW(2),

    ORIENTATION_ROT90_CW_VFLIP(3),

    ORIENTATION_ROT90_CCW_VFLIP(4),

    ORIENTATION_VFLIP(5),

    ORIENTATION_HFLIP(6),

    ORIENTATION_ROT180(7);

    public static final ProtoAdapter<Orientation> ADAPTER = new ProtoAdapter_Orientation();

    private final int value;

    Orientation(int value) {
      this.value = value;
    }

    /**
     * Return the constant for {@code value} or null.
     */
    public static Orientation fromValue(int value) {
      // The numbers 0 through 7 are contiguous. Any other value, such as 8 or a negative number,
      // returns null, and the outer decoder then keeps it as an unknown field.
      switch (value) {
        case 0: return ORIENTATION_NORMAL;
        case 1: return ORIENTATION_ROT90_CW;
        case 2: return ORIENTATION_ROT90_CCW;
        case 3: return ORIENTATION_ROT90_CW_VFLIP;
        case 4: return ORIENTATION_ROT90_CCW_VFLIP;
        case 5: return ORIENTATION_VFLIP;
        case 6: return ORIENTATION_HFLIP;
        case 7: return ORIENTATION_ROT180;
        default: return null;
      }
    }

    @Override
    public int getValue() {
      return value;
    }

    /**
     * Same varint mapping as the other enum adapters, with lookups going through the switch above.
     */
    private static final class ProtoAdapter_Orientation extends EnumAdapter<Orientation> {
      ProtoAdapter_Orientation() {
        super(Orientation.class);
      }

      @Override
      protected Orientation fromValue(int value) {
        return Orientation.fromValue(value);
      }
    }
  }

  public enum AWBMode implements WireEnum {
    AWB_MODE_AUTO(0),

    AWB_MODE_DAYLIGHT(1),

    AWB_MODE_SHADE(2),

    AWB_MODE_CLOUDY(3),

    AWB_MODE_TUNGSTEN(4),

    AWB_MODE_FLUORESCENT(5),

    AWB_MODE_FLASH(6),

    AWB_MODE_CUSTOM(7),

    AWB_MODE_KELVIN(8);

    public static final ProtoAdapter<AWBMode> ADAPTER = new ProtoAdapter_AWBMode();

    private final int value;

    AWBMode(int value) {
      this.value = value;
    }

    /**
     * Return the constant for {@code value} or null.
     */
    public static AWBMode fromValue(int value) {
      // The numbers 0 through 8 map to constants; anything else returns null.
      switch (value) {
        case 0: return AWB_MODE_AUTO;
        case 1: return AWB_MODE_DAYLIGHT;
        case 2: return AWB_MODE_SHADE;
        case 3: return AWB_MODE_CLOUDY;
        case 4: return AWB_MODE_TUNGSTEN;
        case 5: return AWB_MODE_FLUORESCENT;
        case 6: return AWB_MODE_FLASH;
        case 7: return AWB_MODE_CUSTOM;
        case 8: return AWB_MODE_KELVIN;
        default: return null;
      }
    }

    @Override
    public int getValue() {
      return value;
    }

    private static final class ProtoAdapter_AWBMode extends EnumAdapter<AWBMode> {
      ProtoAdapter_AWBMode() {
        super(AWBMode.class);
      }

      @Override
      protected AWBMode fromValue(int value) {
        return AWBMode.fromValue(value);
      }
    }
  }

  public enum SceneMode implements WireEnum {
    SCENE_MODE_PORTRAIT(0),

    SCENE_MODE_LANDSCAPE(1),

    SCENE_MODE_SPORT(2),

    SCENE_MODE_MACRO(3),

    SCENE_MODE_NIGHT(4),

    SCENE_MODE_NONE(5);

    public static final ProtoAdapter<SceneMode> ADAPTER = new ProtoAdapter_SceneMode();

    private final int value;

    SceneMode(int value) {
      this.value = value;
    }

    /**
     * Return the constant for {@code value} or null.
     */
    public static SceneMode fromValue(int value) {
      // The numbers 0 through 5 map to constants. NONE is 5, not 0.
      switch (value) {
        case 0: return SCENE_MODE_PORTRAIT;
        case 1: return SCENE_MODE_LANDSCAPE;
        case 2: return SCENE_MODE_SPORT;
        case 3: return SCENE_MODE_MACRO;
        case 4: return SCENE_MODE_NIGHT;
        case 5: return SCENE_MODE_NONE;
        default: return null;
      }
    }

    @Override
    public int getValue() {
      return value;
    }

    private static final class ProtoAdapter_SceneMode extends EnumAdapter<SceneMode> {
      ProtoAdapter_SceneMode() {
        super(SceneMode.class);
      }

      @Override
      protected SceneMode fromValue(int value) {
        return SceneMode.fromValue(value);
      }
    }
  }

  public enum ViewPresets implements WireEnum {
    VIEW_PRESET_NONE(0),

    VIEW_PRESET_NATURAL(1),

    VIEW_PRESET_FAITHFUL(2),

    VIEW_PRESET_LANDSCAPE(3),

    VIEW_PRESET_PORTRAIT(4);

    public static final ProtoAdapter<ViewPresets> ADAPTER = new ProtoAdapter_ViewPresets();

    private final int value;

    ViewPresets(int value) {
      this.value = value;
    }

    /**
     * Return the constant for {@code value} or null.
     */
    public static ViewPresets fromValue(int value) {
      // The numbers 0 through 4 map to constants; anything else returns null.
      switch (value) {
        case 0: return VIEW_PRESET_NONE;
        case 1: return VIEW_PRESET_NATURAL;
        case 2: return VIEW_PRESET_FAITHFUL;
        case 3: return VIEW_PRESET_LANDSCAPE;
        case 4: return VIEW_PRESET_PORTRAIT;
        default: return null;
      }
    }

    @Override
    public int getValue() {
      return value;
    }

    private static final class ProtoAdapter_ViewPresets extends EnumAdapter<ViewPresets> {
      ProtoAdapter_ViewPresets() {
        super(ViewPresets.class);
      }

      @Override
      protected ViewPresets fromValue(int value) {
        return ViewPresets.fromValue(value);
      }
    }
  }

  public enum HDRMode implements WireEnum {
    HDR_MODE_NONE(0),

    HDR_MODE_DEFAULT(1),

    HDR_MODE_NATURAL(2),

    HDR_MODE_SURREAL(3);

    public static final ProtoAdapter<HDRMode> ADAPTER = new ProtoAdapter_HDRMode();

    private final int value;

    HDRMode(int value) {
      this.value = value;
    }

    /**
     * Return the constant for {@code value} or null.
     */
    public static HDRMode fromValue(int value) {
      // The numbers 0 through 3 map to constants; anything else returns null, and decoding then
      // keeps the raw number as unknown.
      switch (value) {
        case 0: return HDR_MODE_NONE;
        case 1: return HDR_MODE_DEFAULT;
        case 2: return HDR_MODE_NATURAL;
        case 3: return HDR_MODE_SURREAL;
        default: return null;
      }
    }

    @Override
    public int getValue() {
      return value;
    }

    private static final class ProtoAdapter_HDRMode extends EnumAdapter<HDRMode> {
      ProtoAdapter_HDRMode() {
        super(HDRMode.class);
      }

      @Override
      protected HDRMode fromValue(int value) {
        return HDRMode.fromValue(value);
      }
    }
  }

  /**
   * Handles the top-level message. Every field here is optional, and encodedSizeWithTag and
   * encodeWithTag add nothing for a null value, so the output holds only the fields that were set.
   */
  private static final class ProtoAdapter_ViewPreferences extends ProtoAdapter<ViewPreferences> {
    public ProtoAdapter_ViewPreferences() {
      super(FieldEncoding.LENGTH_DELIMITED, ViewPreferences.class);
    }

    @Override
    public int encodedSize(ViewPreferences value) {
      // Example sizes: f_number costs a 1-byte key plus 4 bytes, so 5 in total. Tag 16 is the
      // first tag whose key (16 << 3 = 128) needs a two-byte varint, so is_on_tripod = true costs
      // 3 bytes and qc_lux_index costs 6. This sum must equal what encode writes.
      return ProtoAdapter.FLOAT.encodedSizeWithTag(1, value.f_number)
          + ProtoAdapter.FLOAT.encodedSizeWithTag(2, value.ev_offset)
          + ProtoAdapter.BOOL.encodedSizeWithTag(3, value.disable_cropping)
          + HDRMode.ADAPTER.encodedSizeWithTag(4, value.hdr_mode)
          + ViewPresets.ADAPTER.encodedSizeWithTag(5, value.view_preset)
          + SceneMode.ADAPTER.encodedSizeWithTag(6, value.scene_mode)
          + AWBMode.ADAPTER.encodedSizeWithTag(7, value.awb_mode)
          + Orientation.ADAPTER.encodedSizeWithTag(9, value.orientation)
          + ProtoAdapter.FLOAT.encodedSizeWithTag(10, value.image_gain)
          + ProtoAdapter.UINT64.encodedSizeWithTag(11, value.image_exposure)
          + ProtoAdapter.UINT32.encodedSizeWithTag(12, value.user_rating)
          + AspectRatio.ADAPTER.encodedSizeWithTag(13, value.aspect_ratio)
          + Crop.ADAPTER.encodedSizeWithTag(14, value.crop)
          + ChannelGain.ADAPTER.encodedSizeWithTag(15, value.awb_gains)
          + ProtoAdapter.BOOL.encodedSizeWithTag(16, value.is_on_tripod)
          + ProtoAdapter.FLOAT.encodedSizeWithTag(17, value.qc_lux_index)
          + value.unknownFields().size();
    }

    @Override
    public void encode(ProtoWriter writer, ViewPreferences value) throws IOException {
      // Writes the fields in ascending tag order, skipping nulls. Nested crop and awb_gains are
      // written with their own length prefixes, taken from their encodedSize methods.
      ProtoAdapter.FLOAT.encodeWithTag(writer, 1, value.f_number);
      ProtoAdapter.FLOAT.encodeWithTag(writer, 2, value.ev_offset);
      ProtoAdapter.BOOL.encodeWithTag(writer, 3, value.disable_cropping);
      HDRMode.ADAPTER.encodeWithTag(writer, 4, value.hdr_mode);
      ViewPresets.ADAPTER.encodeWithTag(writer, 5, value.view_preset);
      SceneMode.ADAPTER.encodeWithTag(writer, 6, value.scene_mode);
      AWBMode.ADAPTER.encodeWithTag(writer, 7, value.awb_mode);
      Orientation.ADAPTER.encodeWithTag(writer, 9, value.orientation);
      ProtoAdapter.FLOAT.encodeWithTag(writer, 10, value.image_gain);
      ProtoAdapter.UINT64.encodeWithTag(writer, 11, value.image_exposure);
      ProtoAdapter.UINT32.encodeWithTag(writer, 12, value.user_rating);
      AspectRatio.ADAPTER.encodeWithTag(writer, 13, value.aspect_ratio);
      Crop.ADAPTER.encodeWithTag(writer, 14, value.crop);
      ChannelGain.ADAPTER.encodeWithTag(writer, 15, value.awb_gains);
      ProtoAdapter.BOOL.encodeWithTag(writer, 16, value.is_on_tripod);
      ProtoAdapter.FLOAT.encodeWithTag(writer, 17, value.qc_lux_index);
      // Unknown bytes go last. A decode-then-encode round trip may move them after the known
      // fields but does not lose them.
      writer.writeBytes(value.unknownFields());
    }

    @Override
    public ViewPreferences decode(ProtoReader reader) throws IOException {
      Builder builder = new Builder();
      // Fills a fresh Builder tag by tag until nextTag() returns -1. A repeated tag overwrites the
      // earlier value, and this includes the nested crop and awb_gains.
      long token = reader.beginMessage();
      for (int tag; (tag = reader.nextTag()) != -1;) {
        switch (tag) {
          case 1: builder.f_number(ProtoAdapter.FLOAT.decode(reader)); break;
          case 2: builder.ev_offset(ProtoAdapter.FLOAT.decode(reader)); break;
          case 3: builder.disable_cropping(ProtoAdapter.BOOL.decode(reader)); break;
          // Enum fields are decoded inside try. When the number matches no constant, the adapter
          // throws EnumConstantNotFoundException and the raw number is stored as an unknown varint
          // under the same tag, instead of failing the message. For example, hdr_mode 9 leaves
          // builder.hdr_mode untouched and is written back later as tag 4 with value 9.
          case 4: {
            try {
              builder.hdr_mode(HDRMode.ADAPTER.decode(reader));
            } catch (ProtoAdapter.EnumConstantNotFoundException e) {
              builder.addUnknownField(tag, FieldEncoding.VARINT, (long) e.value);
            }
            break;
          }
          case 5: {
            try {
              builder.view_preset(ViewPresets.ADAPTER.decode(reader));
            } catch (ProtoAdapter.EnumConstantNotFoundException e) {
              builder.addUnknownField(tag, FieldEncoding.VARINT, (long) e.value);
            }
            break;
          }
          case 6: {
            try {
              builder.scene_mode(SceneMode.ADAPTER.decode(reader));
            } catch (ProtoAdapter.EnumConstantNotFoundException e) {
              builder.addUnknownField(tag, FieldEncoding.VARINT, (long) e.value);
            }
            break;
          }
          case 7: {
            try {
              builder.awb_mode(AWBMode.ADAPTER.decode(reader));
            } catch (ProtoAdapter.EnumConstantNotFoundException e) {
              builder.addUnknownField(tag, FieldEncoding.VARINT, (long) e.value);
            }
            break;
          }
          // Orientation sits on tag 9 and uses the same handling for unknown numbers. A tag 8 on
          // the wire falls through to the default branch.
          case 9: {
            try {
              builder.orientation(Orientation.ADAPTER.decode(reader));
            } catch (ProtoAdapter.EnumConstantNotFoundException e) {
              builder.addUnknownField(tag, FieldEncoding.VARINT, (long) e.value);
            }
            break;
          }
          // Scalar fields need no try block, because every decoded float, integer or boolean is
          // accepted as is.
          case 10: builder.image_gain(ProtoAdapter.FLOAT.decode(reader)); break;
          case 11: builder.image_exposure(ProtoAdapter.UINT64.decode(reader)); break;
          case 12: builder.user_rating(ProtoAdapter.UINT32.decode(reader)); break;
          case 13: {
            try {
              builder.aspect_ratio(AspectRatio.ADAPTER.decode(reader));
            } catch (ProtoAdapter.EnumConstantNotFoundException e) {
              builder.addUnknownField(tag, FieldEncoding.VARINT, (long) e.value);
            }
            break;
          }
          // A nested Crop or ChannelGain that is missing a required field makes its own build()
          // throw. That aborts decoding of this whole message rather than keeping the nested bytes
          // as unknown.
          case 14: builder.crop(Crop.ADAPTER.decode(reader)); break;
          case 15: builder.awb_gains(ChannelGain.ADAPTER.decode(reader)); break;
          case 16: builder.is_on_tripod(ProtoAdapter.BOOL.decode(reader)); break;
          case 17: builder.qc_lux_index(ProtoAdapter.FLOAT.decode(reader)); break;
          default: {
            // Every other tag, including 8 and any tag above 17, is decoded raw by its wire type
            // and saved, so encode can write it back.
            FieldEncoding fieldEncoding = reader.peekFieldEncoding();
            Object value = fieldEncoding.rawProtoAdapter().decode(reader);
            builder.addUnknownField(tag, fieldEncoding, value);
          }
        }
      }
      // endMessage receives the token from beginMessage and checks that the reader stopped at this
      // message's end before build() runs.
      reader.endMessage(token);
      return builder.build();
    }

    @Override
    public ViewPreferences redact(ViewPreferences value) {
      // Copies the message and redacts only the two nested messages, because no field here is
      // marked as redacted; scalar and enum values stay unchanged.
      Builder builder = value.newBuilder();
      // The null checks are needed because the nested redact methods call value.newBuilder() on
      // their argument.
      if (builder.crop != null) builder.crop = Crop.ADAPTER.redact(builder.crop);
      if (builder.awb_gains != null) builder.awb_gains = ChannelGain.ADAPTER.redact(builder.awb_gains);
      // Unknown fields are dropped from the redacted copy.
      builder.clearUnknownFields();
      return builder.build();
    }
  }
}
