/*
 * Reads a manifest XML document with a pull parser into a Manifest holding a version attribute, a
 * list of file entries, an optional reporting entry and a latest version code, and can copy the
 * file entries into ManifestInfo objects. Parsing only moves forward: moveToNode skips to the
 * manifest element and then to files, and a single loop then hands each tag by name to
 * File.marshalFrom or Reporting.marshalFrom, which read their own child elements. Any exception
 * ends the walk, and the manifest built so far is returned.
 */
package com.att.featuredapps.model;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Container for the deserialized manifest response.
 */
@SuppressWarnings({"WeakerAccess", "UnusedDeclaration"})
public final class ManifestResponse {

    private static final String sTag = ManifestResponse.class.getName();

    // Skips tokens until one carries the given name, so it can stop on an end tag. require then
    // throws unless that token is a start tag, and it also throws if the document ended first.
    private static void moveToNode(String name, XmlPullParser parser) throws Exception{
        while (!name.equals(parser.getName()) && parser.getEventType() != XmlPullParser.END_DOCUMENT) {
            parser.nextToken();
        }
        parser.require(XmlPullParser.START_TAG, null, name);
    }

    public static class Manifest {
        public ArrayList<File> files;
        public String version;
        public Reporting reporting;
        public int latestVersionCode;

        public Manifest() {
        }

        /**
         * Coerce this into a list of {@link com.att.featuredapps.model.ManifestInfo}
         *
         * @see com.att.featuredapps.model.ManifestInfo
         */
        public List<ManifestInfo> asDescriptorInfos() {
            // Needs files to be non-null, which only marshalFrom ensures; each File becomes one
            // ManifestInfo, in the same order.
            List<ManifestInfo> dis = new ArrayList<ManifestInfo>();
            for (File file : files) {
                ManifestInfo di = new ManifestInfo();
                di.created = file.created;
                di.device = file.device;
                di.format = file.format;
                di.pack = file.pack;
                di.uri = file.uri;
                dis.add(di);
            }
            return dis;
        }

        @SuppressWarnings("SameParameterValue")
        public static Manifest marshalFrom(int id, Resources resources) throws IOException {
            // The resource parser is closed in finally even when parsing throws.
            XmlResourceParser parser = resources.getXml(id);
            try {
                return marshalFrom(parser);
            } finally {
                parser.close();
            }
        }

        @SuppressWarnings("SameParameterValue")
        public static Manifest marshalFrom(InputStream inputStream) throws Exception{
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new InputStreamReader(inputStream));
            return marshalFrom(parser);
        }

        public static Manifest marshalFrom(XmlPullParser parser) throws IOException {
            Manifest manifest = new Manifest();
            manifest.files = new ArrayList<File>();
            try {
                moveToNode("manifest",parser);
                Log.d(sTag,"manifest element exists");
                manifest.version = parser.getAttributeValue(null, "version");
                moveToNode("files",parser);
                // The loop ends when nextTag throws, as it does at the end of the document or on
                // non-whitespace text, and the catch below then returns what was gathered. End
                // tags also pass through here: the closing file tag reaches File.marshalFrom,
                // which returns null for it, hence the null check.
                while (parser.nextTag() != XmlPullParser.END_DOCUMENT) {
                    String name = parser.getName();
                    if (name.equals("file")) {
                        File file = File.marshalFrom(parser);
                        if (file != null)
                            manifest.files.add(file);
                    } else if (name.equals("reporting")) {
                        Reporting r = Reporting.marshalFrom(parser);
                        if (r != null)
                            manifest.reporting = r;
                    } else if (name.equals("latestVersionCode")) {
                        // A value that is not an integer throws and stops parsing, so later files
                        // and reporting are not read.
                        manifest.latestVersionCode = Integer.parseInt(parser.nextText().trim());
                    } else {
                        // Any other name, such as the closing files tag, is stepped over by one
                        // token.
                        parser.nextToken();
                        Log.d(sTag, "Unknown token: Name = " + parser.getName() + ", Event Type = " + parser.getEventType());
                    }
                }
            } catch (Exception e) {
            }
            return manifest;
        }

        public static class File {
            public String device;
            public String format;
            public String pack;
            public String uri;
            public long created;

            /**
             * Expects the file start tag carrying device, format and package attributes, then two
             * child elements read in fixed order and not checked by name: the first holds the
             * creation time as a long, the second the uri. For example, a first child with text "
             * 42 " gives created 42. The parser is left on the uri element's end tag.
             */
            public static File marshalFrom(XmlPullParser parser) throws Exception {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    return null;
                }
                parser.require(XmlPullParser.START_TAG, null, "file");
                File file = new File();
                try {
                    file.device = parser.getAttributeValue(null, "device");
                    file.format = parser.getAttributeValue(null, "format");
                    file.pack = parser.getAttributeValue(null, "package");
                    parser.nextTag();
                    file.created = Long.valueOf(parser.nextText().trim());
                    parser.nextTag();
                    file.uri = parser.nextText().trim();
                    return file;
                } catch (Exception e) {
                    // Every failure is rethrown as IOException naming the element the parser stood
                    // on; Manifest.marshalFrom swallows it and stops.
                    throw new IOException(parser.getName() + " " + e.toString());
                }
            }
        }

        public static class Reporting {
            public String action;
            public String uri;

            /**
             * Returns null on the closing reporting tag, so the caller keeps its earlier value. On
             * a start tag it skips to a receive element and reads that element's next two
             * children, in order, as action and uri. A malformed structure leaves whatever fields
             * were already read.
             */
            public static Reporting marshalFrom(XmlPullParser parser) throws Exception {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    return null;
                }
                Reporting reporting = new Reporting();
                try {
                    moveToNode("receive", parser);
                    parser.nextTag();
                    reporting.action = parser.nextText().trim();
                    parser.nextTag();
                    reporting.uri = parser.nextText().trim();
                    parser.nextTag();
                } catch (XmlPullParserException e) {
                }
                return reporting;
            }
        }
    }
}
