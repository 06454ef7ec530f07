/*
 * Writes a zip archive of one or more file-system roots into an output directory and returns the
 * archive's path. The constructor drops duplicate roots. zipFiles asks the resolver for the
 * archive's file name, opens one ZipOutputStream and hands it to the recursive traversal for each
 * root, then closes it. For a directory root, its last path component becomes a top-level prefix
 * for every entry beneath it. A root that is a plain file is stored under its bare name.
 */
package org.aldevan.taro.utilities.IOUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.aldevan.taro.utilities.FileUtils;

public class FilesZipper {

    /**
     * Distinct root paths; because they pass through a HashSet, zipFiles visits them in no
     * guaranteed order, not necessarily the order given to the constructor.
     */
    private String[] mRoots;

    // path of the directory the archive is written to
    private String mOutputArchivePath;

    /**
     * Called once per zipFiles call to obtain the archive's file name; two calls that resolve the
     * same name write to the same path, and the second replaces the first.
     */
    private OutputArchiveFileNameResolver mOutputArchiveFileNameResolver;

    public FilesZipper(final OutputArchiveFileNameResolver outputArchiveFileNameResolver,
                       final String outputPath,
                       final String... roots) {

        // filter out duplicates if present
        final Set<String> rootsWithoutDuplicates = new HashSet<>(Arrays.asList(roots));

        mRoots = rootsWithoutDuplicates.toArray(new String[rootsWithoutDuplicates.size()]);

        mOutputArchivePath = outputPath;
        mOutputArchiveFileNameResolver = outputArchiveFileNameResolver;
    }

    /*
    Returns an absolute path of the zipped archive
     */
    public String zipFiles() throws IOException {
        final String outputArchiveFileName = mOutputArchiveFileNameResolver.resolveName();
        // The resolved name is joined to the output directory with the platform separator; e.g.
        // "/data/out" and "logs.zip" give "/data/out/logs.zip".
        final String absoluteArchiveFilePath = mOutputArchivePath + File.separator + outputArchiveFileName;

        final OutputStream outputStream =
                new FileOutputStream(absoluteArchiveFilePath);
        final ZipOutputStream zipOutputStream =
                new ZipOutputStream(new BufferedOutputStream(outputStream));

        try {
            for (String root : mRoots) {
                traverseDirTreeForZipEntries(new File(root), zipOutputStream,
                        rootDirNameAsAbsolutePathWithinZip(root));
            }
        } finally {
            // Closing the zip stream writes the archive's central directory and closes the
            // buffered and file streams beneath it, so it runs even when a root fails partway,
            // leaving an archive with only the entries written until then.
            zipOutputStream.close();
        }

        return absoluteArchiveFilePath;
    }

    /*
    This method traverses recursively through file system passed via file object and puts zip entries
    into output stream passed into the method
     */
    private void traverseDirTreeForZipEntries(File root, ZipOutputStream zipOutputStream,
                                              String absolutePathWithinZip) throws IOException {
        // if root is the file, then simply create a zip entry for it and write data into it;
        // the entry is named with just the file name
        if (root.isFile()) {
            // A root given directly as a file gets an entry with no directory prefix, unlike files
            // found inside a directory root.
            String filePath = root.getName();
            final ZipEntry zipEntry = new ZipEntry(filePath);
            // The whole file is read into memory before its entry is written, so memory use grows
            // with the largest single file.
            final byte[] bytes = FileUtils.getFileAsBytes(root);
            zipOutputStream.putNextEntry(zipEntry);
            zipOutputStream.write(bytes);
            zipOutputStream.closeEntry();
        } else {
            // get all files within this directory and put them into zip archive
            final File[] filesToZip = root.listFiles();

            // listFiles yields null for a path that is not a readable directory; such roots, like
            // empty directories, add no entries.
            if (filesToZip != null && filesToZip.length > 0) {
                for (File fileToZip : filesToZip) {
                    if (fileToZip.isDirectory()) {
                        // in this case put the directory into zip archive as well
                        String dirFilePath = absolutePathWithinZip
                                + fileToZip.getName() + File.separator;   // trailing separator marks a directory entry
                        // resulting absolute path: rootDirName/subDirName1/...

                        final ZipEntry zipEntry = new ZipEntry(dirFilePath);
                        // A directory entry carries no data, so it is closed right after being
                        // opened; writing it keeps empty subdirectories in the archive.
                        zipOutputStream.putNextEntry(zipEntry);
                        zipOutputStream.closeEntry();

                        // then traverse subfolder to add entries of files
                        traverseDirTreeForZipEntries(fileToZip, zipOutputStream, dirFilePath);
                    } else {
                        // Files beneath a directory root keep the prefix built so far, e.g.
                        // "/logs/" plus "a.txt" gives "/logs/a.txt".
                        String filePath = absolutePathWithinZip + fileToZip.getName();
                        final ZipEntry zipEntry = new ZipEntry(filePath);
                        final byte[] bytes = FileUtils.getFileAsBytes(fileToZip);
                        zipOutputStream.putNextEntry(zipEntry);
                        zipOutputStream.write(bytes);
                        zipOutputStream.closeEntry();
                    }
                }
            }
        }
    }

    /*
    This method returns a substring representing the last dir name of the root path
    as an absolute path within zip (note the leading and trailing slashes)
     */
    private String rootDirNameAsAbsolutePathWithinZip(String rootPath) {
        // Example: "/sdcard/logs/" loses its trailing separator, the last separator is then found
        // at index 7, one separator is appended back to give "/sdcard/logs/", and the substring
        // from index 7 is "/logs/".
        final StringBuilder rootStringBuilder = new StringBuilder(rootPath);

        // delete exactly one trailing slash if present
        int lastSeparatorIndex = rootStringBuilder.lastIndexOf(File.separator);

        // Stripping the trailing separator first makes the next lastIndexOf land just before the
        // final directory name rather than at the very end.
        if (lastSeparatorIndex == rootStringBuilder.length() - 1) {
            rootStringBuilder.deleteCharAt(lastSeparatorIndex);
        }

        // find last dir name:
        // first, find index of the last slash
        lastSeparatorIndex =
                rootStringBuilder.lastIndexOf(File.separator);

        // return 'last dir name' + slash
        return rootStringBuilder.append(File.separator)
                .substring(lastSeparatorIndex);
    }

    /**
     * Supplies the archive's file name, without a directory part, each time zipFiles runs.
     */
    public interface OutputArchiveFileNameResolver {
        String resolveName();
    }
}
