/*
 * Reads a promotion XML document into a Promotion holding package metadata, a list of items and a
 * list of apps, then turns the items into sorted PromotionInfo objects for one language code.
 * Parsing only moves forward: moveToNode finds the package, items and apps sections in that order,
 * and each nested class reads its element's children up to its end tag. asListOfPromotionInfoFor
 * picks a language for each item, falling back to the default, and processLanguageNode resolves
 * related app ids through getAppForId. The lists exist only after marshalFrom.
 */
package com.att.featuredapps.model;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Container for the deserialized promotion response
 */
@SuppressWarnings({"WeakerAccess", "UnusedDeclaration", "NullableProblems"})
public final class PromotionResponse {

    private static final String sTag = PromotionResponse.class.getName();

    // Advances to the named element; returns whether the parser ends up on its start tag
    private static boolean moveToNode(String name, XmlPullParser parser) throws Exception {
        // getName is null on text events, so those never match. The scan stops on the first start
        // or end tag with the name, and reaching the end of the document returns false.
        while (!name.equals(parser.getName())) {
            if (parser.nextToken() == XmlPullParser.END_DOCUMENT) {
                return false;
            }
        }
        try {
            // Stopping on an end tag with the name fails here and returns false, so callers skip
            // that section.
            parser.require(XmlPullParser.START_TAG, null, name);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public static class Promotion {
        public Package promoPackage;
        public ArrayList<Item> items;
        public ArrayList<App> apps;
        public String category;

        public Promotion() {

        }

		/**
		 * Drops the decoded app images and clears the lists
		 */
        public void clear() {
            // Needs apps and items to be non-null, which marshalFrom ensures. AppInfo objects
            // built earlier keep their own references to the image arrays, so nulling the field
            // here does not affect them. Item language images are released only through
            // items.clear().
            for (App app : apps) {
                for (AppLanguage appLanguage : app.appLanguages) {
                    appLanguage.image_base64 = null;
                }
            }
            apps.clear();
            items.clear();
        }

        /**
         * Coerce this into a list of {@link com.att.featuredapps.model.PromotionInfo}
         *
         * @param language language code
         * @return the promotions sorted by order, or {@code null} if a promotion is incomplete
         * @see com.att.featuredapps.model.PromotionInfo
         */
        public ArrayList<PromotionInfo> asListOfPromotionInfoFor(String language) {
            ArrayList<PromotionInfo> promotionInfos = new ArrayList<PromotionInfo>();
            for (Item item : items) {
                Language defaultLanguage = null;

                // The item's order, id, timeslice and category are copied whatever language is
                // chosen.
                PromotionInfo promotionInfo = new PromotionInfo();
                promotionInfo.order = item.order;
                promotionInfo.id = item.id;
                promotionInfo.timeslice = item.timeslice;
                promotionInfo.category = item.category;
                boolean foundLanguage = false;
                // Takes the first complete language whose code matches. The scan goes through all
                // languages, so defaultLanguage ends as the last language flagged default.
                for (Language itemLanguage : item.languages) {

                    if (itemLanguage.isDefault) {
                        defaultLanguage = itemLanguage;
                    }

                    // A null language code matches nothing, so only the default language is used.
                    // A matching language that turns out incomplete leaves foundLanguage false,
                    // and later languages with the same code are still tried.
                    if (!foundLanguage && language != null && language.equals(itemLanguage.code)) {
                        foundLanguage = processLanguageNode(promotionInfo, item, itemLanguage, language);
                    }
                }
                if (!foundLanguage) {
                    // An item without a complete matching language needs a complete one flagged
                    // default. A single incomplete item makes the whole result null rather than
                    // dropping only that item.
                    if (defaultLanguage == null || !processLanguageNode(promotionInfo, item, defaultLanguage, language))
                        return null;
                }
                promotionInfos.add(promotionInfo);
            }
            // Sorts by PromotionInfo.compareTo, which compares only order. Collections.sort is
            // stable, so items with orders 2, 1, 1 end as the two order-1 items in their parsed
            // sequence, followed by the order-2 item.
            Collections.sort(promotionInfos);
            return promotionInfos;
        }

        private boolean processLanguageNode(PromotionInfo promotionInfo, Item item, Language language, String resourceLanguageCode) {
            // These fields are assigned before the check, so a failed call still leaves them on
            // promotionInfo. A later successful call overwrites them.
            promotionInfo.icon = language.background_base64;
            promotionInfo.widget_image = language.widget_base64;
            promotionInfo.promotionUrl = language.action_destination;
            promotionInfo.title = language.title;
            // The widget image is not required; only the url, title and main image must be
            // present.
            if (promotionInfo.promotionUrl == null ||
                    promotionInfo.title == null ||
                    promotionInfo.icon == null) {
                Log.w(sTag + ".asListOfPromotionInfoFor", "PromotionInfo is incomplete");
                return false;
            }
            ArrayList<AppInfo> appInfos = new ArrayList<AppInfo>();
            // Related apps keep their item order, and ids with no usable app are dropped.
            // RelatedApp.order is not consulted.
            for (RelatedApp relatedApp : item.relatedApps) {
                AppInfo appInfo = getAppForId(relatedApp.relatedAppId, promotionInfo, resourceLanguageCode);
                if (appInfo != null) {
                    appInfos.add(appInfo);
                }
            }
            promotionInfo.relatedApps = appInfos;
            return true;
        }

		/**
		 * Builds an {@link AppInfo} for the app with the given id, using the language matching
		 * {@code resourceLanguageCode} or else the default language.<br>
		 *     If there is no matching {@code Promotion.App}, returns {@code null}
		 * @param id the desired package name
		 * @param resourceLanguageCode languageCode string
		 */
        private AppInfo getAppForId(String id, PromotionInfo promotionInfo, String resourceLanguageCode) {
            // The first App with this id wins; an app parsed without an id matches none.
            for (App app : apps) {
                // If this app has neither a matching nor a default language, no AppInfo is built
                // for it and the scan moves on to later apps with the same id.
                if (app.id != null && app.id.equals(id)) {
                    AppLanguage defaultLang = null;
                    for (AppLanguage appLanguage : app.appLanguages) {
                        // Without a match, defaultLang ends as the last language flagged default.
                        if (appLanguage.isDefault)
                            defaultLang = appLanguage;
                        // A matching language, like the default fallback below, takes the
                        // language's own title.
                        if (resourceLanguageCode != null && resourceLanguageCode.equals(appLanguage.code)) {
                            AppInfo appInfo = new AppInfo();
                            appInfo.id = id;
                            appInfo.image = appLanguage.image_base64;
                            // The action is trimmed when parsed; a language without one gives no uri.
                            appInfo.uri = appLanguage.action_destination;
                            appInfo.title = appLanguage.title;
                            appInfo.promotionInfo = promotionInfo;
                            appInfo.category = app.category;
                            return appInfo;
                        }
                    }
                    // Reached only when no language code matched.
                    if (defaultLang != null) {
                        AppInfo appInfo = new AppInfo();
                        appInfo.id = id;
                        appInfo.image = defaultLang.image_base64;
                        appInfo.uri = defaultLang.action_destination;
                        appInfo.title = defaultLang.title;
                        appInfo.promotionInfo = promotionInfo;
                        appInfo.category = app.category;
                        return appInfo;
                    }
                }
            }
            return null;
        }

        /**
         * Reads in order: the prowid element, then package, then items, then apps. Any exception
         * stops parsing, and the promotion is returned with whatever was collected. For example, a
         * bad item leaves the apps list empty.
         */
        public static Promotion marshalFrom(XmlPullParser parser) throws IOException {
            Promotion promotion = new Promotion();
            promotion.items = new ArrayList<Item>();
            promotion.apps = new ArrayList<App>();
            try {
                // The result is ignored; a missing prowid leaves the parser at the end of the
                // document, and Package.marshalFrom then throws.
                moveToNode("prowid", parser);
                promotion.promoPackage = Package.marshalFrom(parser);
                if (moveToNode("items", parser)) {
                    // Each item is read up to its end tag, so nextTag moves on to the next item.
                    // The closing items tag ends the loop.
                    while (parser.nextTag() == XmlPullParser.START_TAG) {
                        if (parser.getName().equals("item")) {
                            promotion.items.add(Item.marshalFrom(parser));
                        }
                    }
                }
                if (moveToNode("apps", parser)) {
                    while (parser.nextTag() == XmlPullParser.START_TAG) {
                        if (parser.getName().equals("app")) {
                            // App.marshalFrom swallows its own errors, so one malformed app does
                            // not stop the rest. It can add an app with a null id, which
                            // getAppForId never matches.
                            App app = App.marshalFrom(parser);
                            promotion.apps.add(app);
                        }
                    }
                }
            } catch (Exception e) {
            }
            return promotion;
        }

        public static Promotion marshalFrom(int id, Resources resources) throws IOException {
            // The resource parser is closed in finally even when parsing throws.
            XmlResourceParser parser = resources.getXml(id);
            try {
                return marshalFrom(parser);
            } finally {
                parser.close();
            }
        }

        public static class Language {
            public String code;
            public boolean isDefault;
            public byte[] background_base64;
            public String title;
            public byte[] widget_base64;
            public String action_destination;

            /**
             * Reads child elements until the language end tag. Any failure inside a child,
             * including a main image that is not valid Base64, makes the whole language null, and
             * Item.marshalFrom then drops it.
             */
            public static Language marshalFrom(XmlPullParser parser) throws Exception {
                Language language = new Language();
                boolean hadError = false;
                parser.require(XmlPullParser.START_TAG, null, "language");
                language.code = parser.getAttributeValue(null, "code");
                String aDefault = parser.getAttributeValue(null, "default");
                // Boolean.valueOf gives true only for "true", ignoring case; any other value is
                // false.
                language.isDefault = (aDefault == null ? false : Boolean.valueOf(aDefault));
                while (parser.nextTag() == XmlPullParser.START_TAG) {
                    try {
                        String name = parser.getName();
                        if (name.equals("title")) {
                            // Titles are kept untrimmed, unlike images and actions.
                            language.title = parser.nextText();
                        } else if (name.equals("widget")) {
                            // The widget, main and action elements each wrap one child element
                            // whose text holds the value. nextTag enters that child, nextText
                            // reads it, and the final nextTag moves to the wrapper's end tag. The
                            // child's name is not checked.
                            parser.nextTag();
                            language.widget_base64 = Base64.decode(parser.nextText().trim(), Base64.DEFAULT);
                            parser.nextTag();
                        } else if (name.equals("main")) {
                            parser.nextTag();
                            try {
                                language.background_base64 = Base64.decode(parser.nextText().trim(), Base64.DEFAULT);
                            } catch (Exception e) {
                                hadError = true;
                                Log.d(sTag, "Invalid image");
                            }
                            parser.nextTag();
                        } else if (name.equals("action")) {
                            parser.nextTag();
                            language.action_destination = parser.nextText().trim();
                            parser.nextTag();
                        }
                    } catch (Exception e) {
                        hadError = true;
                    }
                }
                return hadError ? null : language;
            }
        }

        public static class RelatedApp {
            public String relatedAppId;
            public int order;

            public static RelatedApp marshalFrom(XmlPullParser parser) throws IOException {
                RelatedApp relatedApp = new RelatedApp();
                try {
                    // The id text is not trimmed, so it must match App.id exactly for getAppForId
                    // to find the app.
                    parser.require(XmlPullParser.START_TAG, null, "relatedapp");
                    while (parser.nextTag() == XmlPullParser.START_TAG) {
                        String name = parser.getName();
                        if (name.equals("order")) {
                            // Surrounding whitespace is trimmed. Failures are swallowed and the
                            // fields read so far are returned.
                            relatedApp.order = Integer.parseInt(parser.nextText().trim());
                        } else if (name.equals("id")) {
                            relatedApp.relatedAppId = parser.nextText();
                        }
                    }
                } catch (Exception e) {
                }
                return relatedApp;
            }
        }

        public static class Item {
            public List<Language> languages;
            public List<RelatedApp> relatedApps;
            public String id;
            public int order;
            public long timeslice;
            public String category;

            public static Item marshalFrom(XmlPullParser parser) throws Exception {
                Item item = new Item();
                item.relatedApps = new ArrayList<RelatedApp>();
                item.languages = new ArrayList<Language>();
                try {
                    // Reads child elements until the item end tag. Elements with other names are
                    // skipped by one token.
                    parser.require(XmlPullParser.START_TAG, null, "item");
                    while (parser.nextTag() == XmlPullParser.START_TAG) {
                        String name = parser.getName();
                        if (name.equals("id")) {
                            item.id = parser.nextText();
                        } else if (name.equals("order")) {
                            // The text is not trimmed, so " 3" fails. A NumberFormatException is
                            // not an XmlPullParserException, so it leaves this method unwrapped,
                            // and Promotion.marshalFrom stops there.
                            item.order = Integer.valueOf(parser.nextText());
                        } else if (name.equals("category")) {
                            item.category = parser.nextText();
                        } else if (name.equals("timeslice")) {
                            item.timeslice = Long.valueOf(parser.nextText());
                        } else if (name.equals("category")) {
                            parser.nextText();
                        } else if (name.equals("title")) {
                            // The item's own title is read and discarded; titles come from the
                            // chosen language.
                            parser.nextText();
                        } else if (name.equals("relatedapps")) {
                            while (parser.nextTag() == XmlPullParser.START_TAG) {
                                if (parser.getName().equals("relatedapp")) {
                                    item.relatedApps.add(RelatedApp.marshalFrom(parser));
                                } else {
                                    parser.nextToken();
                                }
                            }
                        } else if (name.equals("resources")) {
                            while (parser.nextTag() == XmlPullParser.START_TAG) {
                                if (parser.getName().equals("language")) {
                                    // A null result from an invalid language is skipped, so an
                                    // item can end with no languages, and asListOfPromotionInfoFor
                                    // then returns null.
                                    Language language = Language.marshalFrom(parser);
                                    if (language != null) {
                                        item.languages.add(language);
                                    }
                                } else {
                                    parser.nextToken();
                                }
                            }
                        } else {
                            parser.nextToken();
                        }
                    }
                } catch (XmlPullParserException e) {
                    // Wraps pull-parser errors with the name of the element the parser stood on.
                    throw new IOException(parser.getName() + " " + e.toString());
                }
                return item;
            }
        }

        public static class App {
            public List<AppLanguage> appLanguages;
            public String id;
            public String title;
            public String category;

            /**
             * Reads the id, title, category and per-language resources, returning a partly filled
             * app on any failure. App.title is kept here, but getAppForId takes titles from the
             * languages.
             */
            public static App marshalFrom(XmlPullParser parser) throws IOException {
                App app = new App();
                app.appLanguages = new ArrayList<AppLanguage>();
                try {
                    parser.require(XmlPullParser.START_TAG, null, "app");
                    while (parser.nextTag() == XmlPullParser.START_TAG) {
                        String name = parser.getName();
                        if (name.equals("id")) {
                            app.id = parser.nextText();
                        } else if (name.equals("title")) {
                            app.title = parser.nextText();
                        } else if (name.equals("category")) {
                            app.category = parser.nextText();
                        } else if (name.equals("resources")) {
                            while (parser.nextTag() == XmlPullParser.START_TAG) {
                                if (parser.getName().equals("language")) {
                                    AppLanguage language = AppLanguage.marshalFrom(parser);
                                    if (language != null)
                                        app.appLanguages.add(language);
                                } else {
                                    parser.nextToken();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                }
                return app;
            }
        }

        public static class AppLanguage {
            public String code;
            public boolean isDefault;
            public byte[] image_base64;
            public String title;
            public String action_destination;

            /**
             * Follows the same pattern as Language.marshalFrom. The image and action each wrap one
             * child element, category text is discarded, and a failure in any child makes the
             * whole result null.
             */
            public static AppLanguage marshalFrom(XmlPullParser parser) throws Exception {
                AppLanguage appLanguage = new AppLanguage();
                boolean hadError = false;
                parser.require(XmlPullParser.START_TAG, null, "language");
                appLanguage.code = parser.getAttributeValue(null, "code");
                String aDefault = parser.getAttributeValue(null, "default");
                appLanguage.isDefault = (aDefault == null ? false : Boolean.valueOf(aDefault));
                while (parser.nextTag() == XmlPullParser.START_TAG) {
                    try {
                        String name = parser.getName();
                        if (name.equals("image")) {
                            parser.nextTag();
                            appLanguage.image_base64 = Base64.decode(parser.nextText().trim(), Base64.DEFAULT);
                            parser.nextTag();
                        } else if (name.equals("title")) {
                            appLanguage.title = parser.nextText();
                        } else if (name.equals("category")) {
                            parser.nextText();
                        } else if (name.equals("action")) {
                            parser.nextTag();
                            appLanguage.action_destination = parser.nextText().trim();
                            parser.nextTag();
                        }
                    } catch (Exception e) {
                        hadError = true;
                    }
                }
                return hadError ? null : appLanguage;
            }
        }

        public static class Package {
            public String author;
            public long created;
            public long expires;
            public String type;

            /**
             * moveToNode's result is ignored: without a package element it reaches the end of the
             * document, nextTag throws, and the failure is rethrown below. The created time comes
             * from an element named create. Numbers are not trimmed.
             */
            public static Package marshalFrom(XmlPullParser parser) throws IOException {
                Package promoPackage = new Package();
                try {
                    moveToNode("package", parser);
                    while (parser.nextTag() == XmlPullParser.START_TAG) {
                        String name = parser.getName();
                        if (name.equals("author")) {
                            promoPackage.author = parser.nextText();
                        } else if (name.equals("create")) {
                            promoPackage.created = Long.valueOf(parser.nextText());
                        } else if (name.equals("expires")) {
                            promoPackage.expires = Long.valueOf(parser.nextText());
                        } else if (name.equals("type")) {
                            promoPackage.type = parser.nextText();
                        } else {
                            parser.nextToken();
                        }
                    }
                } catch (Exception e) {
                    // Every failure, number parsing included, becomes an IOException naming the
                    // current element; Promotion.marshalFrom swallows it, leaving items and apps
                    // empty.
                    throw new IOException(parser.getName() + " " + e.toString());
                }
                return promoPackage;
            }
        }
    }
}
