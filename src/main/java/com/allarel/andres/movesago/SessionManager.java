/*
 * Keeps the login state in SharedPreferences. CreateSession stores the logged-in flag, name and
 * user id, and isLogIn and GetUserId read them back. LogOut erases every key in that file and then
 * opens loginview.
 */
package com.allarel.andres.movesago;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class SessionManager {

    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    Context context;

    int private_mode = Context.MODE_PRIVATE;
    private static String Pref_Name = "MovesaSession";
    private static String Login = "IsLogin";
    private static String Name = "UserName";
    private static String UserId = "UserId";

    public SessionManager(Context context){

        this.context = context;
        sharedPreferences = context.getSharedPreferences("Pref_Name", private_mode);
        // One editor serves all writes; each writer calls commit, which saves synchronously.
        editor = sharedPreferences.edit();

    }

    public void CreateSession(String name , Integer userId){
        editor.putBoolean(Login,true);
        editor.putString(Name , name);
        editor.putInt(UserId,userId);
        editor.commit();
    }

    public int GetUserId(){
        // 0 means no stored id.
        return sharedPreferences.getInt(UserId,0);
    }

    public boolean isLogIn(){

        if(!sharedPreferences.getBoolean(Login,false))
            return false;
        else
            return true;
    }

    public void LogOut(){
        editor.clear();
        editor.commit();
        Intent i = new Intent(context , loginview.class);
        context.startActivity(i);
    }

    public void RedirectToLogin(){
        // Only starts loginview; the calling screen is not finished.
        Intent i = new Intent(context , loginview.class);
        context.startActivity(i);
    }

}
