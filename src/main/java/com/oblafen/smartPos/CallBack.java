/*
 * Parses a JSON answer and reports its process result to the API. When the answer carries both a
 * user form and an authenticated user, it first creates and updates that user; with only an
 * authenticated user it passes that user along with the result. It then sets the icon back to
 * normal.
 */
package com.oblafen.smartPos;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

import javax.script.ScriptException;

public class CallBack {
    private JsonParser parser = new JsonParser();

    /**
     * The answer needs processId, data as an object, processResult and resultMessage; a missing
     * key makes json.get return null and the call throw before the icon is reset.
     */
    public void setProcessDataResult(String answer) throws ScriptException, IOException {
        boolean userForm = false;
        boolean authenticateUser = false;
        // The answer must be a JSON object, otherwise the cast throws ClassCastException.
        JsonObject json = (JsonObject) parser.parse(answer);
            // A key present with a JSON null value counts as absent.
            if(json.has("userForm") && ! json.get("userForm").isJsonNull())  userForm = true;
            if(json.has("authenticateUser") && ! json.get("authenticateUser").isJsonNull()) authenticateUser = true;
            if( userForm && authenticateUser ) {
                String userName = json.get("authenticateUser").getAsJsonObject().get("username").getAsString();
                // The user is created with the username and an empty second argument, then updated
                // with the form object.
                new ApiCallsAndRelatedMethods().createUser( userName, "" );
                new ApiCallsAndRelatedMethods().updateUser( Main.enterpriseId, userName, json.get("userForm").getAsJsonObject() );
                new ApiCallsAndRelatedMethods().setProcessDataResult( Main.enterpriseId, Main.posId, json.get("processId").getAsString(), json.get("data").getAsJsonObject(), json.get("processResult").getAsString(), json.get("resultMessage").getAsString(), json.get("authenticateUser").getAsJsonObject() );
            } else if(authenticateUser) {
                new ApiCallsAndRelatedMethods().setProcessDataResult( Main.enterpriseId, Main.posId, json.get("processId").getAsString(), json.get("data").getAsJsonObject(), json.get("processResult").getAsString(), json.get("resultMessage").getAsString(), json.get("authenticateUser").getAsJsonObject() );
            } else {
                new ApiCallsAndRelatedMethods().setProcessDataResult( Main.enterpriseId    , Main.posId, json.get("processId").getAsString(), json.get("data").getAsJsonObject(), json.get("processResult").getAsString(), json.get("resultMessage").getAsString() );
            }
        // Reached only when none of the calls above throw.
        OblaFenIcon.setNormal();
    }
}
