package com.att.featuredapps;

import com.att.featuredapps.model.ManifestInfo;

import java.util.ArrayList;
import java.util.List;

public final class ManifestMatcher {

    /**
     * Returns a new list in input order and leaves manifestInfos unchanged. An empty input gives
     * an empty result.
     */
    public static List<ManifestInfo> match(final List<ManifestInfo> manifestInfos,
            final boolean isTablet,
            final boolean firstTime,
            final long latestDependency) {
        List<ManifestInfo> manifests = new ArrayList<ManifestInfo>();

        for (ManifestInfo manifest : manifestInfos) {

            // Only manifests strictly newer than latestDependency qualify. A manifest with an
            // equal timestamp is skipped.
            if (manifest.created <= latestDependency) {
                continue;
            }

            // Case-insensitive flags. A null device or pack reads as false, meaning a handset
            // manifest and a primary package.
            boolean isManifestForTablet = "t".equalsIgnoreCase(manifest.device);
            boolean isManifestForFirstTime = "f".equalsIgnoreCase(manifest.pack);

            // If we are a tablet and the manifest is for tablets add it...
            if (isTablet && isManifestForTablet) {
                // ...on first start accept any package
                if (firstTime) {
                    HistoryManager.addEvent("Manifest Match (Tablet/First): " +
                            manifest.created + ":" + latestDependency + ", URI = " + manifest.uri);
                    manifests.add(manifest);
                }
                // ...otherwise accept only the primary package
                else if (!isManifestForFirstTime) {
                    HistoryManager.addEvent("Manifest Match (Tablet/Primary): " +
                            manifest.created + ":" + latestDependency + ", URI = " + manifest.uri);
                    manifests.add(manifest);
                }
            }
            // If we are NOT a tablet and the manifest is NOT for tablets add it...
            else if (!isTablet && !isManifestForTablet) {
                // ...on first start accept the first-start package
                if (firstTime && isManifestForFirstTime) {
                    HistoryManager.addEvent("Manifest Match (Handset/First): " +
                            manifest.created + ":" + latestDependency + ", URI = " + manifest.uri);
                    manifests.add(manifest);
                }
                // ...and always accept the primary package
                else if (!isManifestForFirstTime) {
                    HistoryManager.addEvent("Manifest Match (Handset/Primary): " +
                            manifest.created + ":" + latestDependency + ", URI = " + manifest.uri);
                    manifests.add(manifest);
                }
            }
        }

        return manifests;
    }
}
