/*
 * Holds an asset's list of Resource objects and looks them up by category, ignoring case. It can
 * be built from a JSON array, an existing list, a single resource or nothing. When built from
 * nothing the list is null, and every lookup then returns an empty list or Resource.nullObject, so
 * lookups never return null.
 */
package ru.dalviza.sotalcloud.Menu.Assets;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import ru.dalviza.sotalcloud.Utility.Data.JSON;

public class ResourceStore {
    
    @Nullable
    private final List<Resource> resourceList;
    
    ResourceStore(JSON json) throws Exception {
        
        this.resourceList = Resource.parseList(json);
    }
    
    /**
     * The given list is stored by reference, so later changes to it show through this store.
     */
    ResourceStore(List<Resource> list) throws Exception {
        
        this.resourceList = list;
    }

    ResourceStore() {
        
        this.resourceList = null;
    }


    /**
     * Builds a new list on each call. Resources whose category is null never match, since
     * equalsIgnoreCase returns false for a null argument.
     */
    @NonNull
    public List<Resource> getListByName(@NonNull String name) {
        
        if (this.resourceList == null) {
            return new ArrayList<>();
        }
        
        List<Resource> returnList = new ArrayList<>();
        
        for (Resource resource : this.resourceList) {
            
            if (name.equalsIgnoreCase(resource.category)) {
                returnList.add(resource);
            }
        }
        
        return returnList;
    }
    
    /**
     * The first match in list order wins. No match yields the shared nullObject rather than null.
     */
    @NonNull
    public Resource getByCategory(@NonNull String name) {
        
        if (this.resourceList == null) {
            return Resource.nullObject;
        }
        
        for (Resource resource : this.resourceList) {
            if (name.equalsIgnoreCase(resource.category)) {
                return resource;
            }
        }
        
        return Resource.nullObject;
    }

    @NonNull
    public Resource getPoster() {

        // Absence is detected by reference comparison with nullObject, and the lookup then falls
        // back to the poster_blueprint category.
        Resource resource = getByCategory("poster");

        if (resource != Resource.nullObject) {
            return resource;
        }

        return (getByCategory("poster_blueprint"));
    }

    @NonNull
    public List<Resource> getTrailers() {
        
        return (getListByName("trailer"));
    }

    @NonNull
    public Resource getPrimaryResource() {
        
        // The primary resource is the first one whose category is an empty string. A null category
        // does not count.
        return (getByCategory(""));
    }
    
    ResourceStore(Resource resource) throws Exception {
        
        this.resourceList = new ArrayList<>();
        this.resourceList.add(resource);
    }
}
