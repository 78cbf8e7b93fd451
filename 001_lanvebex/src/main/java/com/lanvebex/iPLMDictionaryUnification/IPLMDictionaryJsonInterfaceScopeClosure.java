/*
 * Buffers every dictionary element a visitor receives and replays them to a wrapped visitor only
 * when done is called. Before replaying each Interface, it adds two arrays that merge the
 * Interface's own ScopeTypes or ScopeRelationships with those of its chain of Parent Interfaces.
 * Replay goes category by category: packages, types, relationships, enriched interfaces, then
 * unique keys.
 */
package com.lanvebex.iPLMDictionaryUnification;

import com.lanvebex.iPLMDictionaryUnification.util.DoubleKeyMap;

import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * This visitor collects the visited elements and, when done, adds to each Interface the ScopeTypes and
 * ScopeRelationships gathered from the Interface itself and all its Parent Interfaces, as InheritedScopeTypes and
 * InheritedScopeRelationships, before forwarding everything to the wrapped visitor.
 */
public class IPLMDictionaryJsonInterfaceScopeClosure<T> implements IPLMDictionaryJsonVisitor<T> {
    /**
     * Elements keyed by category name and internal name; scopeClosure resolves Parent names
     * through the "Interfaces" category.
     */
    private final DoubleKeyMap<JsonObject> content = new DoubleKeyMap<>();
    private final IPLMDictionaryJsonVisitor<T> visitor;
    private final JsonBuilderFactory jsonFactory;

    IPLMDictionaryJsonInterfaceScopeClosure(JsonBuilderFactory jsonFactory, IPLMDictionaryJsonVisitor<T> visitor) {
        this.visitor = visitor;
        this.jsonFactory = jsonFactory;
    }

    /**
     * The visit methods only store; buffering lets a Parent Interface visited after its child
     * still be found at done time.
     */
    @Override
    public void visitPackage(String internalName, JsonObject json) {
        content.put("Packages", internalName, json);
    }

    @Override
    public void visitType(String internalName, JsonObject json) {
        content.put("Types", internalName, json);
    }

    @Override
    public void visitRelationship(String internalName, JsonObject json) {
        content.put("Relationships", internalName, json);
    }

    @Override
    public void visitInterface(String internalName, JsonObject json) {
        content.put("Interfaces", internalName, json);
    }

    @Override
    public void visitUniqueKey(String internalName, JsonObject json) {
        content.put("UniqueKeys", internalName, json);
    }

    /**
     * Returns the union of the "Scope" + typeOfScope arrays along the Parent chain, skipping null
     * or empty entries. The LinkedHashSet keeps first-seen order, so the Interface's own entries
     * come first. For example, child [A, B] and parent [B, C] yield [A, B, C].
     */
    private JsonArray scopeClosure(JsonArrayBuilder arr, String typeOfScope, JsonObject json) {
        Set<String> newScope = new LinkedHashSet<>();
        // The walk stops once the Parent name lookup returns null.
        for (var intfe = json; intfe != null; intfe = this.content.get("Interfaces", intfe.getString("Parent", ""))) {
            var scope = intfe.getJsonArray("Scope" + typeOfScope);
            if (scope != null) {
                for (int i = 0; i < scope.size(); ++i) {
                    var next = scope.getString(i);
                    if (next != null && !next.isEmpty()) {
                        newScope.add(next);
                    }
                }
            }
        }
        newScope.forEach(arr::add);
        return arr.build();
    }

    @Override
    public T done(String iplmDictionaryName) {
        content.innerMap("Packages").forEach(visitor::visitPackage);
        content.innerMap("Types").forEach(visitor::visitType);
        content.innerMap("Relationships").forEach(visitor::visitRelationship);

        for (var intfe : content.innerMap("Interfaces").entrySet()) {
            String intfeName = intfe.getKey();
            var intfeJson = intfe.getValue();
            // JsonObject is immutable, so the fields are copied into a builder; an existing
            // InheritedScope key is replaced by add.
            JsonObjectBuilder jb = jsonFactory.createObjectBuilder();
            intfeJson.forEach(jb::add);
            jb.add("InheritedScopeTypes", scopeClosure(jsonFactory.createArrayBuilder(), "Types", intfeJson));
            jb.add("InheritedScopeRelationships",
                    scopeClosure(jsonFactory.createArrayBuilder(), "Relationships", intfeJson));
            visitor.visitInterface(intfeName, jb.build());
        }
        content.innerMap("UniqueKeys").forEach(visitor::visitUniqueKey);

        // The wrapped visitor's result is returned unchanged.
        return visitor.done(iplmDictionaryName);
    }
}
