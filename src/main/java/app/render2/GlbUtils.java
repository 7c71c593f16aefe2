/*
 * Validates a binary glTF container against a narrow layout and, when it passes, rewrites each
 * triangle primitive so its vertex data appears in the order its index buffer first uses it, with
 * the indices renumbered to match. GlbParser does all checking and builds per-primitive remap
 * tables in its constructor, and rewriteIndices then applies them to a copy. optimizeGlb wraps
 * both and returns the untouched input on any RuntimeException or OutOfMemoryError. ByteCache sits
 * in front of optimizeGlb and keeps a few recent results keyed by a SHA-256 digest. The JSON
 * helpers turn malformed or out-of-range values into exceptions that the same fallback absorbs.
 */
package app.render2;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Shared helpers for safe GLB handling and model file I/O.
 *
 * <p>Only a narrow GLB layout is accepted: a single embedded binary buffer (no external
 * {@code buffers[0].uri}), no skins, animations, morph targets or sparse accessors, and no
 * accessor ranges that overlap other buffer views.
 */
public final class GlbUtils {
	/**
	 * Exception thrown when conditions are not met
	 */
	public static void require(boolean b) {
		requireLayout(b);
	}

	/**
	 * Returns the value as an exact 32-bit integer
	 */
	public static int asInt(JsonElement e) {
		return asExactInt(e);
	}

	/**
	 * Whether the data to be held is an array of at least 1 item
	 */
	public static boolean hasArray(JsonObject o, String k) {
		return hasNonEmptyArray(o, k);
	}

	/**
	 * Returns the field as an exact 32-bit integer, or the default when it is absent
	 */
	public static int optInt(JsonObject o, String k, int d) {
		return getIntOr(o, k, d);
	}

	/**
	 * Get field as 32 bit integer and return, or the default when it is absent
	 */
	public static int getIntOr(JsonObject o, String k, int d) {
		// Only absence selects the default; a present value, including a null or non-numeric one,
		// must still convert exactly or throw.
		return o.has(k) ? asExactInt(o.get(k)) : d;
	}

	/**
	 * Returns the value as a 32-bit integer, throwing when it is not an exact fit
	 */
	public static int asExactInt(JsonElement e) {
		// Going through BigDecimal accepts 3.0 as 3, while 3.5 or 2147483648 throw
		// ArithmeticException instead of being truncated or wrapped.
		return e.getAsBigDecimal().intValueExact();
	}

	/**
	 * Returns the GLB with vertices reordered by first use in the index buffers, or the input itself
	 * when it is rejected or needs no change.
	 */
	public static byte[] optimizeGlb(byte[] glb) {
		try {
			// The constructor does all validation and builds the remap tables, so a rejected file
			// never reaches rewriteIndices.
			return new GlbParser(glb).rewriteIndices();
		} catch (final RuntimeException | OutOfMemoryError rejected) {
			return glb;
		}
	}

	/**
	 Whether the key holds an array with at least one element
	 */
	public static boolean hasNonEmptyArray(JsonObject obj, String key) {
		// getAsJsonArray throws if the key holds something other than an array, and callers treat
		// that as a rejected layout.
		return obj.has(key) && obj.getAsJsonArray(key).size() != 0;
	}

	/**
	 * Reads a local model file, rejecting files larger than {@code Integer.MAX_VALUE - 8} bytes
	 * before the bytes are allocated.
	 */
	public static byte[] readFile(String path) throws IOException {
		try (final FileInputStream file = new FileInputStream(path)) {
			// The channel size is checked before allocating, so an oversized file fails before any
			// large array is requested.
			long size = file.getChannel().size();
			if (size > Integer.MAX_VALUE - 8) {
				throw new IOException("Model is too large");
			}
			// The measured size is only a hint; readFully still returns the right bytes if the
			// file is shorter or longer when read.
			return readFully(file, (int) size);
		}
	}

	/**
	 * Fills an exact-size array, returning a truncated copy at an early end of stream. A
	 * zero-length read is answered with a single-byte read, which either yields data or reports
	 * the end, so the loop cannot spin.
	 */
	public static byte[] readFully(InputStream input, int size) throws IOException {
		byte[] data = new byte[size];
		int nread = 0;
		while (nread < size) {
			int len = input.read(data, nread, size - nread);
			if (len >= 0) {
				if (len != 0) {
					nread += len;
				} else {
					int b = input.read();
					if (b >= 0) {
						data[nread++] = (byte) b;
					} else {
						return Arrays.copyOf(data, nread);
					}
				}
			} else {
				return Arrays.copyOf(data, nread);
			}
		}
		// One probe byte tells an exact fit from a longer stream, so the common case returns the
		// array without copying; otherwise reading continues into a growable buffer until end of
		// stream.
		int next = input.read();
		if (next < 0) {
			return data;
		}
		int cap = 8192;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(data);
		out.write(next);
		byte[] tmp = new byte[cap];
		while (true) {
			int len = input.read(tmp);
			if (len >= 0) {
				if (len != 0) {
					out.write(tmp, 0, len);
				} else {
					int b = input.read();
					if (b >= 0) {
						out.write(b);
					} else {
						break;
					}
				}
			} else {
				break;
			}
		}
		return out.toByteArray();
	}

	/**
	 * Narrow check on constraint, fail if it is not met.
	 */
	public static void requireLayout(boolean clause) {
		if (!clause) {
			throw new IllegalArgumentException("Unsupported GLB layout");
		}
	}

	/**
	 * Absolute view of one accessor: offset already includes the binary chunk start, stride is the
	 * tightly packed element size, and byteLength is count times stride.
	 */
	public static final class Accessor {
		public int offset;
		public int stride;
		public int count;
		public int byteLength;
		public int componentType;
	}

	/**
	 * remap maps a new vertex slot to the old vertex placed there and inverse maps an old vertex
	 * to its new slot; both are permutations of 0..vertexCount-1, and dirty is set when remap is
	 * not the identity.
	 */
	public static final class MeshPrimitive {
		public Accessor indices;
		public List<Accessor> attributes = new ArrayList<>();
		public int[] remap;
		public int[] inverse;
		public boolean dirty;
	}

	/* Small least-recently-used cache of optimized GLB bytes, keyed by SHA-256 of the input */
	public static final class ByteCache {
		public static final class Entry {
			public final byte[] hash;
			public final byte[] data;

			public Entry(byte[] hash, byte[] data) {
				this.hash = hash;
				this.data = data;
			}
		}

		/**
		 * Ordered oldest first; a hit is moved to the end, so eviction from index 0 drops the
		 * least recently used entry.
		 */
		public final ArrayList<Entry> entries = new ArrayList<>();
		public final int maxBytes;
		/**
		 * Sum of the data lengths of all entries, kept in step by every add, eviction and clear.
		 */
		public int totalBytes;

		public ByteCache() {
			// The smaller of 64 MiB and one eighth of the maximum heap; the min keeps the value
			// within int before the cast.
			this((int) Math.min(64L * 1024L * 1024L, Runtime.getRuntime().maxMemory() / 8L));
		}

		public ByteCache(int maxBytes) {
			if (maxBytes < 0) {
				throw new IllegalArgumentException("Negative cache size");
			}
			this.maxBytes = maxBytes;
		}

		public void clear() {
			entries.clear();
			totalBytes = 0;
		}

		public byte[] optimizeCached(byte[] glb) {
			if (glb.length > maxBytes) {
				// Too large to cache; optimize it every time.
				return optimizeGlb(glb);
			}
			try {
				final byte[] hash = MessageDigest.getInstance("SHA-256").digest(glb);
				for (int i = 0; i < entries.size(); i++) {
					final Entry e = entries.get(i);
					// Stored data always has the input's length, because only rewritten clones are
					// cached, so a length mismatch rules out an entry before the digest
					// comparison.
					if (e.data.length == glb.length && Arrays.equals(e.hash, hash)) {
						entries.remove(i);
						entries.add(e);
						// The cached array is returned as is and shared with every later hit, so
						// callers must not modify it.
						return e.data;
					}
				}
				final byte[] optimized = optimizeGlb(glb);
				// An identity result means the input was rejected or already ordered; it is not
				// cached, so such inputs are parsed again on every call.
				if (optimized != glb) {
					// Eviction continues until fewer than 8 entries remain and the new data fits
					// the budget; writing the test as totalBytes > maxBytes - length avoids
					// overflowing the sum. Example: maxBytes 100, totalBytes 70 and length 40 give
					// 70 > 60, so the oldest entry goes.
					while (!entries.isEmpty() && (
						entries.size() >= 8 || totalBytes > maxBytes - optimized.length
					)) {
						totalBytes -= entries.remove(0).data.length;
					}
					entries.add(new Entry(hash, optimized));
					totalBytes += optimized.length;
				}
				return optimized;
			} catch (final NoSuchAlgorithmException | OutOfMemoryError bugged) {
				// The cache is emptied before the uncached fallback so its memory is freed when
				// allocation has failed.
				clear();
				return optimizeGlb(glb);
			}
		}
	}

	/**
	 * Validates a GLB and computes, per primitive, the vertex order of first use by its indices.
	 */
	public static final class GlbParser {
		public final byte[] bytes;
		public final ByteBuffer buffer;
		public final JsonArray accessors;
		public final JsonArray bufferViews;
		/**
		 * Accessors already claimed by a primitive; a second claim rejects the file, so no
		 * accessor's bytes are permuted twice.
		 */
		public final Set<Integer> usedAccessors = new HashSet<>();
		/**
		 * Images without a bufferView contribute -1, which matches no view index.
		 */
		public final Set<Integer> imageBufferViews = new HashSet<>();
		public final List<MeshPrimitive> primitives = new ArrayList<>();
		public final int binStart;
		public final int binLength;

		public GlbParser(byte[] glb) {
			bytes = glb;
			// 28 bytes covers the three header words and the two chunk headers read below, and the
			// upper bound caps memory spent on parsing and cloning.
			requireLayout(glb.length >= 28 && glb.length <= 128 * 1024 * 1024);
			buffer = ByteBuffer.wrap(glb).order(ByteOrder.LITTLE_ENDIAN);
			requireLayout(
				buffer.getInt(0) == 0x46546C67 && buffer.getInt(4) == 2 &&
					buffer.getInt(8) == glb.length
			);
			final int jsonLength = buffer.getInt(12);
			// The first chunk length must be positive, a multiple of 4, at most 4 MiB and leave
			// room for the second chunk header.
			requireLayout(
				jsonLength > 0 && jsonLength <= 4 * 1024 * 1024 &&
					(jsonLength & 3) == 0 && jsonLength <= glb.length - 28 &&
					buffer.getInt(16) == 0x4E4F534A
			);
			final JsonObject root = JsonParser.parseString(
				new String(glb, 20, jsonLength, StandardCharsets.UTF_8)
			).getAsJsonObject();
			// Example: jsonLength 1000 places the second chunk header at 1020 and its data at
			// 1028.
			binStart = 28 + jsonLength;
			// The second chunk's stated length must reach exactly to the end of the array, so no
			// trailing bytes are allowed.
			requireLayout(
				buffer.getInt(24 + jsonLength) == 0x004E4942 &&
					buffer.getInt(20 + jsonLength) == glb.length - binStart
			);
			final JsonArray buffers = root.getAsJsonArray("buffers");
			requireLayout(buffers.size() == 1);
			final JsonObject source = buffers.get(0).getAsJsonObject();
			// The declared buffer length may be less than the chunk length but not more.
			binLength = asInt(source.get("byteLength"));
			requireLayout(
				!source.has("uri") && binLength > 0 &&
					binLength <= glb.length - binStart
			);
			requireLayout(!hasArray(root, "skins") && !hasArray(root, "animations"));
			if (root.has("extensionsUsed")) {
				for (final JsonElement item : root.getAsJsonArray("extensionsUsed")) {
					final String extension = item.getAsString();
					requireLayout(
						extension.equals("KHR_materials_specular") ||
							extension.equals("KHR_texture_transform")
					);
				}
			}
			if (root.has("nodes")) {
				for (final JsonElement node : root.getAsJsonArray("nodes")) {
					requireLayout(!node.getAsJsonObject().has("extensions"));
				}
			}
			accessors = root.getAsJsonArray("accessors");
			bufferViews = root.getAsJsonArray("bufferViews");
			// These caps bound the nested scans over accessors and buffer views in accessorFor.
			requireLayout(accessors.size() <= 1024 && bufferViews.size() <= 1024);
			if (root.has("images")) {
				for (final JsonElement item : root.getAsJsonArray("images")) {
					// Collected before any accessor is resolved, because accessorFor rejects
					// accessors that use an image's view.
					imageBufferViews.add(optInt(item.getAsJsonObject(), "bufferView", -1));
				}
			}
			for (final JsonElement meshItem : root.getAsJsonArray("meshes")) {
				for (final JsonElement primitiveItem : meshItem.getAsJsonObject()
					.getAsJsonArray("primitives")) {
					final JsonObject primitive = primitiveItem.getAsJsonObject();
					// Mode must be absent or 4, and morph targets and primitive extensions reject
					// the file.
					requireLayout(
						optInt(primitive, "mode", 4) == 4 &&
							!primitive.has("targets") && !primitive.has("extensions")
					);
					final MeshPrimitive mesh = new MeshPrimitive();
					mesh.indices = accessorFor(asInt(primitive.get("indices")));
					// Type 5123 must have a 2-byte stride and 5125 a 4-byte one, so readIndex can
					// choose by stride alone; the count must be a whole number of triangles.
					requireLayout(
						(mesh.indices.componentType == 5123 ||
							mesh.indices.componentType == 5125) &&
							mesh.indices.stride ==
								(mesh.indices.componentType == 5123 ? 2 : 4) &&
							(mesh.indices.count % 3) == 0
					);
					final JsonObject attributes = primitive.getAsJsonObject("attributes");
					requireLayout(attributes.has("POSITION"));
					// POSITION is read directly rather than through accessorFor, so its accessor
					// is still unclaimed when the attribute loop resolves it.
					final int vertexCount = asInt(
						accessors.get(asInt(attributes.get("POSITION"))).getAsJsonObject()
							.get("count")
					);
					requireLayout(vertexCount > 0 && vertexCount <= 2_000_000);
					for (final Map.Entry<String, JsonElement> entry : attributes.entrySet()) {
						requireLayout(
							!entry.getKey().startsWith("JOINTS_") &&
								!entry.getKey().startsWith("WEIGHTS_")
						);
						final Accessor accessor = accessorFor(asInt(entry.getValue()));
						// Every attribute needs one element per vertex, since all are permuted by
						// the same remap.
						requireLayout(accessor.count == vertexCount);
						mesh.attributes.add(accessor);
					}
					// Referenced vertices take slots in order of first use, and unreferenced ones
					// follow in their old order. Example: 4 vertices with indices 2,0,2 give remap
					// [2,0,1,3] and inverse [1,2,0,3].
					mesh.remap = new int[vertexCount];
					mesh.inverse = new int[vertexCount];
					Arrays.fill(mesh.inverse, -1);
					int newVertex = 0;
					for (int i = 0; i < mesh.indices.count; i++) {
						final int old = readIndex(mesh.indices, i);
						// Indices are range-checked once here, so rewriteIndices can use them as
						// array positions without further checks.
						requireLayout(old >= 0 && old < vertexCount);
						if (mesh.inverse[old] < 0) {
							mesh.inverse[old] = newVertex;
							mesh.remap[newVertex++] = old;
						}
					}
					for (int old = 0; old < vertexCount; old++) {
						if (mesh.inverse[old] < 0) {
							mesh.inverse[old] = newVertex;
							mesh.remap[newVertex++] = old;
						}
					}
					for (int i = 0; i < vertexCount; i++) {
						mesh.dirty |= mesh.remap[i] != i;
					}
					primitives.add(mesh);
				}
			}
			requireLayout(!primitives.isEmpty());
		}

		/**
		 * Returns the input when nothing moves; otherwise works on a clone and reads every index
		 * and source element from the unmodified input, so writes never feed later reads.
		 * Continuing the example, indices 2,0,2 become 0,1,0, and new vertex 0 takes old vertex
		 * 2's bytes.
		 */
		public byte[] rewriteIndices() {
			boolean changed = false;
			for (final MeshPrimitive mesh : primitives) {
				changed |= mesh.dirty;
			}
			if (!changed) {
				return bytes;
			}
			final byte[] out = bytes.clone();
			final ByteBuffer dst = ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN);
			for (final MeshPrimitive mesh : primitives) {
				if (!mesh.dirty) {
					continue;
				}
				for (int i = 0; i < mesh.indices.count; i++) {
					final int value = mesh.inverse[readIndex(mesh.indices, i)];
					final int position = mesh.indices.offset + i * mesh.indices.stride;
					// Each written value is a first-use rank among distinct 2-byte indices, so it
					// stays below 65536 and the short cast keeps it as an unsigned value.
					if (mesh.indices.stride == 2) {
						dst.putShort(position, (short) value);
					} else {
						dst.putInt(position, value);
					}
				}
				// Copying stride bytes per element matches the data because accessorFor rejects
				// views with byteStride.
				for (final Accessor accessor : mesh.attributes) {
					for (int newVertex = 0; newVertex < accessor.count; newVertex++) {
						final int oldVertex = mesh.remap[newVertex];
						System.arraycopy(
							bytes,
							accessor.offset + oldVertex * accessor.stride,
							out,
							accessor.offset + newVertex * accessor.stride,
							accessor.stride
						);
					}
				}
			}
			return out;
		}

		/**
		 * Stride-2 reads are widened unsigned; stride-4 reads stay signed, so values above
		 * Integer.MAX_VALUE come back negative and fail the constructor's range check.
		 */
		public int readIndex(Accessor accessor, int index) {
			final int position = accessor.offset + index * accessor.stride;
			return accessor.stride == 2
				? Short.toUnsignedInt(buffer.getShort(position)) : buffer.getInt(position);
		}

		public Accessor accessorFor(int index) {
			// Set.add returns false on a repeat, so an accessor shared by two primitives or
			// attributes rejects the file.
			requireLayout(usedAccessors.add(index));
			final JsonObject item = accessors.get(index).getAsJsonObject();
			requireLayout(!item.has("sparse") && !item.has("extensions"));
			final int view = asInt(item.get("bufferView"));
			requireLayout(!imageBufferViews.contains(view));
			final JsonObject sourceView = bufferViews.get(view).getAsJsonObject();
			requireLayout(
				optInt(sourceView, "buffer", 0) == 0 &&
					!sourceView.has("byteStride") && !sourceView.has("extensions")
			);
			// No other accessor may use the same view, so permuting this accessor cannot disturb
			// another's data.
			for (int i = 0; i < accessors.size(); i++) {
				requireLayout(
					i == index ||
						optInt(accessors.get(i).getAsJsonObject(), "bufferView", -1) != view
				);
			}
			final Accessor accessor = new Accessor();
			accessor.componentType = asInt(item.get("componentType"));
			// Unknown component or element types throw, and optimizeGlb turns that into a
			// pass-through.
			final int width = switch (accessor.componentType) {
				case 5120, 5121 -> 1;
				case 5122, 5123 -> 2;
				case 5125, 5126 -> 4;
				default -> throw new IllegalArgumentException();
			};
			final int components = switch (item.get("type").getAsString()) {
				case "SCALAR" -> 1;
				case "VEC2" -> 2;
				case "VEC3" -> 3;
				case "VEC4" -> 4;
				default -> throw new IllegalArgumentException();
			};
			accessor.stride = width * components;
			accessor.count = asInt(item.get("count"));
			// Offsets are summed in long so large values cannot wrap before the bounds checks.
			final long offset = (long) optInt(sourceView, "byteOffset", 0) +
				optInt(item, "byteOffset", 0);
			final long byteLength = (long) accessor.count * accessor.stride;
			requireLayout(
				accessor.count > 0 &&
					optInt(item, "byteOffset", 0) >= 0 &&
					optInt(sourceView, "byteOffset", 0) >= 0 &&
					optInt(item, "byteOffset", 0) + byteLength <=
						asInt(sourceView.get("byteLength")) &&
					offset + byteLength <= binLength
			);
			// Ranges are treated as half-open, so touching at an edge passes. Example: a range
			// 100..140 beside a view at 140..180 passes, while one at 120..160 is rejected.
			for (int i = 0; i < bufferViews.size(); i++) {
				if (i == view) {
					continue;
				}
				final JsonObject other = bufferViews.get(i).getAsJsonObject();
				final long otherOffset = optInt(other, "byteOffset", 0);
				requireLayout(
					offset >= otherOffset + asInt(other.get("byteLength")) ||
						otherOffset >= offset + byteLength
				);
			}
			// Both casts keep their values because offset plus byteLength is at most binLength, an
			// int.
			accessor.offset = binStart + (int) offset;
			accessor.byteLength = (int) byteLength;
			return accessor;
		}
	}
}
