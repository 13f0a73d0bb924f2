/*
 * Wraps a single resource as a video asset with the given ID and position, with the base class's
 * remaining fields left null or zero.
 */
package ru.dalviza.sotalcloud.Menu.Assets;

import androidx.annotation.NonNull;

import java.util.ArrayList;

public class Trailer extends BaseVideoAsset
{
    public Trailer(@NonNull final Resource resource, @NonNull final String ID, final int position)
    {
        super(position, ID, null, 0, 0L);
        
        this.resources = new ArrayList<>();
        resources.add(resource);
    }
}
