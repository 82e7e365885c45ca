/*
 * Gates the app behind Google sign-in linked to Firebase Auth. If Firebase already has a current
 * user whose uid matches the stored "userUid", it goes straight to Main; otherwise it shows the
 * sign-in button. A click runs signIn, then onActivityResult, handleSignInResult,
 * firebaseAuthWithGoogle and SaveEmailToFirebase in turn. SaveEmailToFirebase writes the email
 * under the uid node and uploads a file holding the uid, named after the email, to Firebase
 * Storage. Only after the upload succeeds are email and uid saved to preferences and Main opened.
 * The progress dialog pd is created in onActivityResult and is hidden on every failure path.
 */
package com.eldatro.remoteconnect;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SignIn extends AppCompatActivity {

    GoogleSignInClient mGoogleSignInClient;
    SharedPreferences pref;
    SharedPreferences.Editor prefEditor;
    ProgressDialog pd;

    /**
     * Request code that onActivityResult matches to pick out the Google sign-in result.
     */
    Integer RC_SIGN_IN = 2;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_b_signin);

        pref = getSharedPreferences("pref_remoteconnect", Context.MODE_PRIVATE);
        prefEditor = pref.edit();

        checkSignedStatus();
    }



    private void checkSignedStatus()
    {
        // The value is empty if no sign-in ever completed on this install.
        String uid = pref.getString("userUid","");
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        if(user == null)
        {
            initializeGoogleSignIn();
        }
        else if(user.getUid().equals(uid))
        {
            Intent intent = new Intent(SignIn.this, Main.class);
            startActivity(intent);
            // finish() removes this screen so Back from Main does not return here.
            finish();
        }
        else
        {
            initializeGoogleSignIn();
        }
    }




    private void initializeGoogleSignIn()
    {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build();

        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);


        SignInButton signInButton = findViewById(R.id.gs_sign_in);
        signInButton.setSize(SignInButton.SIZE_STANDARD);

        //Change text and appearance
        TextView textGoogleSign = (TextView)signInButton.getChildAt(0);
        textGoogleSign.setText("Sign in with Google");

        signInButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                signIn();
            }
        });

    }



    private  void signIn()
    {
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }




    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result returned from launching the login Intent
        if (requestCode == RC_SIGN_IN)
        {
            //show progress dialog
            pd = new ProgressDialog(this);
            pd.setMessage("Processing...");
            pd.show();
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            // Any result, including a cancelled picker, reaches handleSignInResult, which turns
            // failure into a toast.
            handleSignInResult(task);
        }
    }



    private void handleSignInResult(Task<GoogleSignInAccount> completedTask)
    {
        try
        {
            // getResult throws ApiException when sign-in failed or was cancelled, and the toast
            // shows its status code.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            //go to firebase
            firebaseAuthWithGoogle(account);

        }
        catch (ApiException e)
        {
            pd.hide();
            Toast.makeText(this,"signIn failed :" + e.getStatusCode(),Toast.LENGTH_SHORT).show();
        }
    }




    private void firebaseAuthWithGoogle(GoogleSignInAccount acct)
    {
        final FirebaseAuth mAuth = FirebaseAuth.getInstance();
        // The access token is null because only the ID token is passed to the Google credential.
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(SignIn.this, new OnCompleteListener<AuthResult>()
                {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task)
                    {
                        if (task.isSuccessful())
                        {
                            // On success mAuth.getCurrentUser() is the newly signed-in user, which
                            // SaveEmailToFirebase relies on.
                            SaveEmailToFirebase(mAuth);
                        }
                        else
                        {
                            pd.hide();
                            Toast.makeText(SignIn.this, "Failed to sign in", Toast.LENGTH_SHORT).show();
                        }

                    }
                });
    }




    private void SaveEmailToFirebase(FirebaseAuth mAuth)
    {
        final FirebaseUser user = mAuth.getCurrentUser();

        //write the email on firebase
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference myRef = database.getReference(user.getUid());
        // Stores the email under the "UserEmail" child of the uid node.
        myRef.child("UserEmail").setValue(user.getEmail());

        //upload a file named after the email that holds the uid to firebase storage
        File  emailFile;
        try
        {
            // The suffix "txt" is appended without a dot, so the temp name ends in "txt" after a
            // random part.
            emailFile = File.createTempFile("UserEmail","txt");
            FileOutputStream fos = new FileOutputStream(emailFile);
            try
            {
                // The file's content is the uid's bytes in the platform default charset.
                fos.write(user.getUid().getBytes());
            }
            finally
            {
                // finally closes the stream even when the write throws.
                fos.close();
            }
        }
        catch (IOException exception)
        {
            pd.hide();
            Toast.makeText(SignIn.this, "Error try again", Toast.LENGTH_SHORT).show();
            exception.printStackTrace();
            // Returning here skips the upload and keeps the user on the sign-in screen.
            return;
        }

        final Uri emailURI = Uri.fromFile(emailFile);
        FirebaseStorage storage = FirebaseStorage.getInstance();
        StorageReference storageRef = storage.getReference();
        storageRef.child(user.getEmail()+".txt").putFile(emailURI)
                .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>()
                {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot)
                    {
                        // The temp file is deleted whether the upload succeeds or fails.
                        emailFile.delete();
                        Toast.makeText(SignIn.this, "signIn success", Toast.LENGTH_SHORT).show();
                        pd.dismiss();
                        //write the above info to the SharedPreferences
                        prefEditor.putString("userEmail", user.getEmail());
                        prefEditor.putString("userUid", user.getUid());
                        prefEditor.apply();

                        Intent intent = new Intent(SignIn.this, Main.class);
                        startActivity(intent);
                        finish();
                    }
                })
                .addOnFailureListener(new OnFailureListener()
                {
                    @Override
                    public void onFailure(@NonNull Exception exception)
                    {
                        emailFile.delete();
                        pd.hide();
                        Toast.makeText(SignIn.this, "Failed to sign In", Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
