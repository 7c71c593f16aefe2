/*
 * Holds one protobuf-lite message whose only field, number 1, maps 64-bit integer keys to byte
 * strings. Reads go straight to the internal map field. Writes happen only through the builder,
 * which copies on write and then asks the message for a mutable map, copying the map first if it
 * is frozen. Every parse entry point uses the shared immutable default instance as its prototype
 * and ends in dynamicMethod, whose stream case reads map entries until the end tag.
 */
package com.airbnb.lottie.proto;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MapEntryLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.WireFormat;

import java.io.IOException;
import java.util.Map;

/**
 * The constructor is private, so instances are made only here: by the static initializer and by
 * dynamicMethod.
 */
public  final class PageProto$Page extends
		GeneratedMessageLite<PageProto$Page, PageProto$Page.PageBuilder> implements MessageLiteOrBuilder
{
  private PageProto$Page() {}
  public static final int ID2DATA_FIELD_NUMBER = 1;
  /**
   * Entry codec for field 1: INT64 keys defaulting to 0 and BYTES values defaulting to empty.
   * Writing, sizing and stream parsing all handle each pair through it.
   */
  public static final    class Id2DataEntryHolder {
    public static final MapEntryLite<Long, com.google.protobuf.ByteString>  ID2DATA_ENTRY=
		MapEntryLite.<Long, com.google.protobuf.ByteString>newDefaultInstance(
        WireFormat.FieldType.INT64,
        Long.valueOf(0),
        WireFormat.FieldType.BYTES,
        com.google.protobuf.ByteString.EMPTY);
  }
  private com.google.protobuf.MapFieldLite<Long, com.google.protobuf.ByteString>
			id2Data_ = com.google.protobuf.MapFieldLite.emptyMapField();
  private com.google.protobuf.MapFieldLite<Long, com.google.protobuf.ByteString>
  internalGetId2Data() {
    return id2Data_;
  }
  private com.google.protobuf.MapFieldLite<Long, com.google.protobuf.ByteString>
  internalGetMutableId2Data() {
    // A frozen map, as in the default instance or a built message, is replaced by a mutable copy
    // rather than changed in place.
    if (!id2Data_.isMutable()) {
      id2Data_ = id2Data_.mutableCopy();
    }
    return id2Data_;
  }

  public int getId2DataCount() {
    return internalGetId2Data().size();
  }
  public boolean containsId2Data(
      long key) {
    
    return internalGetId2Data().containsKey(key);
  }
  @Deprecated
  public Map<Long, com.google.protobuf.ByteString> getId2Data() {
    return getId2DataMap();
  }
  public Map<Long, com.google.protobuf.ByteString> getId2DataMap() {
    return java.util.Collections.unmodifiableMap(
        internalGetId2Data());
  }
  /**
   * With {5: b}, key 5 returns b and key 7 returns defaultValue.
   */
  public com.google.protobuf.ByteString getId2DataOrDefault(
      long key,
      com.google.protobuf.ByteString defaultValue) {
    
    Map<Long, com.google.protobuf.ByteString> map =
        internalGetId2Data();
    return map.containsKey(key) ? map.get(key) : defaultValue;
  }
  /**
   * An absent key throws IllegalArgumentException with no message rather than returning null.
   */
  public com.google.protobuf.ByteString getId2DataOrThrow(
      long key) {
    
    Map<Long, com.google.protobuf.ByteString> map =
        internalGetId2Data();
    if (!map.containsKey(key)) {
      throw new IllegalArgumentException();
    }
    return map.get(key);
  }

  private Map<Long, com.google.protobuf.ByteString>
  getMutableId2DataMap() {
    return internalGetMutableId2Data();
  }

  @Override
  public void writeTo(CodedOutputStream output) throws IOException {
    for (Map.Entry<Long, com.google.protobuf.ByteString> entry
         : internalGetId2Data().entrySet()) {
      Id2DataEntryHolder.ID2DATA_ENTRY.serializeTo(output, 1,
          entry.getKey(), entry.getValue());
    }
  }

  @Override
  public int getSerializedSize() {
    // -1 means not yet measured. Later calls reuse the cached total without walking the map again.
    int size = this.memoizedSerializedSize;
    if (size != -1) return size;

    size = 0;
    for (Map.Entry<Long, com.google.protobuf.ByteString> entry
         : internalGetId2Data().entrySet()) {
      size += Id2DataEntryHolder.ID2DATA_ENTRY.computeMessageSize(1,
          entry.getKey(), entry.getValue());
    }

    this.memoizedSerializedSize = size;
    return size;
  }

  /**
   * Each parse overload fills a fresh message from the input, using DEFAULT_INSTANCE as its
   * prototype, and reports malformed input as an exception.
   */
  public static PageProto$Page parseFrom(
      com.google.protobuf.ByteString data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
  }
  public static PageProto$Page parseFrom(
      com.google.protobuf.ByteString data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static PageProto$Page parseFrom(byte[] data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
  }
  public static PageProto$Page parseFrom(
      byte[] data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static PageProto$Page parseFrom(java.io.InputStream input)
      throws IOException {
    return parseFrom(DEFAULT_INSTANCE, input);
  }
  public static PageProto$Page parseFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static PageProto$Page parseDelimitedFrom(java.io.InputStream input)
      throws IOException {
    return parseDelimitedFrom(DEFAULT_INSTANCE, input);
  }
  public static PageProto$Page parseDelimitedFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static PageProto$Page parseFrom(
      com.google.protobuf.CodedInputStream input)
      throws IOException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
  }
  public static PageProto$Page parseFrom(
      com.google.protobuf.CodedInputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
  }

  public static PageBuilder newBuilder() {
    return (PageBuilder) DEFAULT_INSTANCE.toBuilder();
  }
  public static PageBuilder newBuilder(PageProto$Page prototype) {
    return  ((PageBuilder) DEFAULT_INSTANCE.toBuilder()).mergeFrom(prototype);
  }

  public static final class PageBuilder extends
      GeneratedMessageLite.Builder<
			PageProto$Page, PageBuilder> implements
			MessageLiteOrBuilder
			{
    public PageBuilder() {
      super(DEFAULT_INSTANCE);
    }

  public PageBuilder putAllId2Data(
      java.util.Map<Long, com.google.protobuf.ByteString> values) {
    // copyOnWrite keeps the put from reaching a message already returned by build. The instance's
    // map is then made mutable before putAll.
    copyOnWrite();
    instance.getMutableId2DataMap().putAll(values);
    return this;
  }

  }

  /**
   * Single dispatch point the message-lite base calls for creating, freezing, merging, parsing and
   * default lookups. Any other request throws UnsupportedOperationException.
   */
  @Override
  @SuppressWarnings({"unchecked", "fallthrough"})
  public final Object dynamicMethod(
      GeneratedMessageLite.MethodToInvoke method,
      Object arg0, Object arg1) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE: {
        return new PageProto$Page();
      }
      case IS_INITIALIZED: {
        // No field is required, so this check returns the non-null default instance for every
        // message.
        return DEFAULT_INSTANCE;
      }
      case MAKE_IMMUTABLE: {
        id2Data_.makeImmutable();
        return null;
      }
      case NEW_BUILDER: {
        return new PageBuilder();
      }
      case VISIT: {
        Visitor visitor = (Visitor) arg0;
        PageProto$Page other = (PageProto$Page) arg1;
        // The visitor combines this map with other's, and the map it returns replaces id2Data_.
        id2Data_ = visitor.visitMap(id2Data_, other.internalGetId2Data());
        return this;
      }
      case MERGE_FROM_STREAM: {
        CodedInputStream input = (CodedInputStream) arg0;
        ExtensionRegistryLite extensionRegistry = (ExtensionRegistryLite) arg1;
        boolean done = false;
        while (!done) {
          try {
            // Tag 10 is field 1 with wire type 2 (1 << 3 | 2 = 10), which is one length-delimited
            // map entry. Tag 0 marks the end of input.
            int tag = input.readTag();
            if (tag == 0) {
              done = true;
            } else if (tag == 10) {
              // Parsing can start on a frozen map, so the map is copied before any entry is added.
              if (!id2Data_.isMutable()) {
                id2Data_ = id2Data_.mutableCopy();
              }
              Id2DataEntryHolder.ID2DATA_ENTRY.parseInto(id2Data_, input, extensionRegistry);
            } else if (!input.skipField(tag)) {
              done = true;
            }
          } catch (InvalidProtocolBufferException e) {
            // Failures escape as RuntimeException wrapping an InvalidProtocolBufferException that
            // carries this partly filled message. Plain IO errors are converted to that type
            // first.
            throw new RuntimeException(e.setUnfinishedMessage(this));
          } catch (IOException e) {
            throw new RuntimeException(
                new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this));
          }
        }
      }
      // fall through
      case GET_DEFAULT_INSTANCE: {
        // A finished stream merge falls into this case and also returns DEFAULT_INSTANCE. The
        // parsed data stays in this message, not in the return value.
        return DEFAULT_INSTANCE;
      }
      case GET_PARSER: {
        // Double-checked locking: the volatile PARSER is read without the lock and read again
        // inside it, so only one parser is ever published.
        Parser<PageProto$Page> parser = PARSER;
        if (parser == null) {
          synchronized (PageProto$Page.class) {
            parser = PARSER;
            if (parser == null) {
              parser =
                  new DefaultInstanceBasedParser<PageProto$Page>(
                      DEFAULT_INSTANCE);
              PARSER = parser;
            }
          }
        }
        return parser;
      }
    }
    throw new UnsupportedOperationException();
  }

  /**
   * Created and frozen once at class load, then shared by every parse and builder as the empty
   * prototype.
   */
  private static final PageProto$Page DEFAULT_INSTANCE;
  static {
    DEFAULT_INSTANCE = new PageProto$Page();
    DEFAULT_INSTANCE.makeImmutable();
  }

  public static PageProto$Page getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static volatile Parser<PageProto$Page> PARSER;

  public static Parser<PageProto$Page> parser() {
    return DEFAULT_INSTANCE.getParserForType();
  }
}
