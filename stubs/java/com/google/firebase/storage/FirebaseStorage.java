/*
 * Stand-in for Firebase Storage, which no registry serves: the bucket is a local folder, named by
 * the system property firebase.storage.dir (default stubs/storage).
 */
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    private final File root;

    private FirebaseStorage(File root) {
        this.root = root;
    }

    public static FirebaseStorage getInstance() {
        return new FirebaseStorage(new File(System.getProperty("firebase.storage.dir", "stubs/storage")));
    }

    public StorageReference getReference() {
        return new StorageReference(root);
    }
}
