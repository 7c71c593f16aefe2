package documentfile;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Representation of a document.
 */
public abstract class DocumentFile {

  /**
   * Null for the root made by fromTreeUri; children from createFile and listFiles point to the
   * file that made them.
   */
  @Nullable
  public final DocumentFile parent;

  public DocumentFile(@Nullable DocumentFile parent) {
    this.parent = parent;
  }

  /**
   * Create a {@link DocumentFile} representing the document tree rooted at
   * the given {@link Uri}.
   *
   * @param treeUri
   *            the tree URI
   */
  @Nullable
  public static DocumentFile fromTreeUri(@NonNull Context context, @NonNull Uri treeUri) {
      // Uses the tree's own document id, so the result is the root of the granted tree.
      final String documentId = DocumentsContract.getTreeDocumentId(treeUri);
      final Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(treeUri,
        documentId);
      return new TreeDocumentFile(null, context, documentUri);
  }

  /**
   * Create a new document with the given MIME type and display name.
   *
   * @param mimeType MIME type for new file.
   * @param displayName Name for new file.
   * @return the newly created document, or {@code null} if failed.
   */
  @Nullable
  public abstract DocumentFile createFile(@NonNull String mimeType, @NonNull String displayName);

  /**
   * Return a content URI for this document.
   */
  @NonNull
  public abstract Uri getUri();

  /**
   * Get a user-visible display name for this document.
   */
  @Nullable
  public abstract String getName();

  /**
   * Get a MIME type for this document.
   */
  @Nullable
  public abstract String getType();

  /**
   * Return if this file is a directory.
   */
  public abstract boolean isDirectory();

  /**
   * Returns if this file represents a regular file.
   *
   * @see #isDirectory()
   */
  public abstract boolean isFile();

  /**
   * Tests whether this file exists.
   */
  public abstract boolean exists();

  /**
   * Delete this document.
   *
   * @return true if the document was successfully deleted.
   */
  public abstract boolean delete();

  /**
   * Return the {@link DocumentFile} elements contained in this directory.
   */
  @NonNull
  public abstract DocumentFile[] listFiles();

  /**
   * Search through a directory for a file with specified file name.
   *
   * @param displayName The name of the file to look for
   * @return Android DocumentFile or null if the file is not found.
   */
  @Nullable
  public DocumentFile findFile(@NonNull String displayName) {
      // Linear scan in listing order, and the first match wins if names repeat. The comparison is
      // case-sensitive. Children without a name never match, since equals(null) is false.
      for (DocumentFile doc : listFiles()) {
        if (displayName.equals(doc.getName())) {
          return doc;
        }
      }
      return null;
  }
}
