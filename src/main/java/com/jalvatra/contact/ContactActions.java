/*
 * Declares the contact operations callers rely on: lookup by id or name, the current contact and
 * all contacts, intents for a contact, a new contact or sharing, delete checks, saving, bitmap
 * creation, listener registration and URI normalization.
 */
package com.jalvatra.contact;

import android.content.Intent;
import android.graphics.Bitmap;

import com.jaltelin.tunnel.util.ImageLoader;

public interface ContactActions {

    void addListener(ContactListener listener);

    Contact findById(final long id, boolean useRealId);

    Contact findByName(String contactName, boolean getReport);

    Contact getCurrent();

    Contact[] getAll();

    Intent createIntentFor(Contact contact);

    Intent createIntent();

    Intent createShareIntent(Contact contact);

    boolean canDelete(Contact contact);

    void save(Contact contact);

    Bitmap createBitmap(Contact contact, ImageLoader imageLoader);

    void removeListener(ContactListener listener);

    String normalize(String uri);
}
