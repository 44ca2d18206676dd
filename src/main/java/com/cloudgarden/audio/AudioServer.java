/*
 * An RMI remote object that publishes itself under remoteName when constructed and serves an audio
 * format and connection state to remote clients. The constructor calls bind, which puts the object
 * in a registry, and closeServer takes it out again. When allowedAddress is set, calls that check
 * it reject any client whose host address differs. The client table, client listeners and registry
 * are static, so every server in the JVM shares them. Transfer listeners belong to each instance.
 * openConnection and closeConnection flip one open flag and send client-added or client-removed
 * events.
 */
package com.cloudgarden.audio;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RemoteServer;
import java.rmi.server.ServerNotActiveException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Hashtable;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;

/**
 * class AudioServer
 *
 */
public class AudioServer extends UnicastRemoteObject 
implements AudioServerI
{
    protected boolean closed = true;
    protected AudioFormat audioFormat = null;
    protected int port;
    protected InetAddress allowedAddress;
    protected String remoteName;
    protected String contentType;
    /**
     * Keyed by client host string, with the thread of the RMI call that first opened the
     * connection as the value.
     */
    protected static Hashtable clients = new Hashtable();
    protected static Vector clientListeners = new Vector();
    /**
     * Created at most once, by the first bind that fails to reach an existing registry, and then
     * reused by every later bind and unbind.
     */
    protected static Registry registry = null;
    /**
     * Unlike clientListeners, this list is per instance, so each server notifies only its own
     * listeners.
     */
    protected Vector transferListeners = new Vector();
    
    //Is a client connection currently open
    protected boolean open = false;    
        
    protected AudioServer() throws RemoteException
    {
        super();
    }
    
    
    /**
     * The port matters only if bind has to create the registry itself, and -1 selects the default
     * registry port.
     */
    public AudioServer(String remoteName, InetAddress allowedAddress,int port)
    throws RemoteException
    {
        this();
        if(remoteName == null) 
        	throw new IllegalArgumentException("remoteName can not be null");
        
        this.port = port;
        this.remoteName = remoteName;
        this.allowedAddress = allowedAddress;
        
        bind();
    }
    
    protected void verifyClientAddress() throws RemoteException
    {
    try{
            // Compares the resolved numeric address of the calling host with allowedAddress, so a
            // host name and its IP are treated as the same client.
            String clientAddress = 
                InetAddress.getByName(RemoteServer.getClientHost()).getHostAddress();
            if( allowedAddress.getHostAddress().equals(clientAddress) ){
                //all OK
            }else{
                System.out.println("Illegal access attempt on "+this);
                System.out.println("The client "+clientAddress+
                    " tried unsuccessfully to access this server");
                System.out.println("If you wish to allow this client to access this server, you need to use");
                System.out.println("the address "+clientAddress+" in the constructor for this AudioOutputSocket");
                System.out.println("instead of "+allowedAddress);
                throw new RemoteException("Attempt to access "+this+" failed - Invalid client IP address");
            }
        }catch(UnknownHostException ex){
            ex.printStackTrace();
        }catch(ServerNotActiveException ex){
            ex.printStackTrace();
            throw new RemoteException("Server not active");
        }        
    }
    
    private void bind() 
    throws RemoteException
    {
    	// If the static registry already exists, binding goes straight to it. Otherwise Naming
    	// tries the default local registry first. If that throws a RemoteException, a registry is
    	// created on this port and the rebind is retried there.
    	if(port == -1) port = Registry.REGISTRY_PORT;
        try{
    		//If the registry exists, use it...
    		if(registry != null)
    			registry.rebind(remoteName,this);
    		else
    			Naming.rebind(remoteName, this); 
    	}catch (MalformedURLException ex){
            ex.printStackTrace();
        }catch (java.rmi.RemoteException rex){
        	//Registry hasn't been started - so we start it ourselves.
            if(registry == null)
                registry = LocateRegistry.createRegistry( port );
            registry.rebind(remoteName,this);
        }
        // Reached only after a rebind that did not throw, so closed stays true if binding failed.
        closed = false;    
    }
    
    public void closeServer()
    {
        // Set before unbinding, so the server counts as closed even if unbind fails.
        closed = true;
    	try{
    		if(registry != null)
    			registry.unbind(remoteName);
    		else
    			Naming.unbind(remoteName);
    	}catch (Exception ex){ex.printStackTrace();}
    }
    
    //// AudioServerI 
    
    public int getChannels() throws RemoteException{
        try{
            // With no format set, 0 is returned instead of throwing. The same holds for the sample
            // rate and sample size.
            if(audioFormat == null)return 0;
            return getAudioFormat().getChannels();
        }catch(Exception ex){
            ex.printStackTrace();
            throw new RemoteException("Error",ex);
        }        
    }       

    public int getSampleRate() throws RemoteException{
        try{
            if(audioFormat == null)return 0;
            return (int)getAudioFormat().getSampleRate();
        }catch(Exception ex){
            ex.printStackTrace();
            throw new RemoteException("Error",ex);
        }        
    }    
    
    public int getSampleSizeInBits() throws RemoteException{
        try{
            if(audioFormat == null)return 0;
            return getAudioFormat().getSampleSizeInBits();
        }catch(Exception ex){
            ex.printStackTrace();
            throw new RemoteException("Error",ex);
        }        
    }    
    
    /** Register a listener to hear news of connection events */
    public void addClientListener(ClientListener cl){
        if(!clientListeners.contains(cl)){
            clientListeners.addElement(cl);
        }
    }
    
    /** Remove a listener */
    public void removeClientListener(ClientListener cl){
        clientListeners.remove(cl);
    }
    
    /** Broadcast a client added event to any interested listeners */
    protected void notifyClientAdded(String clientAddress){
        // A host that is already in the table is ignored, so repeat opens from one host fire only
        // one clientAdded event.
        if(clients.containsKey(clientAddress))return;
        Thread t = Thread.currentThread();
        clients.put(clientAddress, t);
        ClientEvent ce = new ClientEvent(this, clientAddress, t,
                2, null, 0, 0, 0);
        for(int i = 0; i < clientListeners.size(); i++){
            ((ClientListener)clientListeners.elementAt(i)).clientAdded(ce);
        }
    }
    
    /** Broadcast a client removed event to any interested listeners */
    protected void removeClient(String clientAddress){ 
        if(!clients.containsKey(clientAddress))return;
        Thread t = (Thread) clients.get(clientAddress);
        // The event is built before the entry is removed, so it still carries the stored thread.
        ClientEvent ce = new ClientEvent(this, clientAddress, t, 
        	3, null, 0, 0, 0);
        clients.remove(clientAddress);
        for(int i = 0; i < clientListeners.size(); i++){
            ((ClientListener)clientListeners.elementAt(i)).clientRemoved(ce);
        }
    }
    
    /** 
     * Broadcast an event saying that a client has 
     * transferred bytes
     */
    protected void notifyBytesTransferred(String clientAddress, byte[] buffer, int start, int length, int direction){
        // The thread is null if this host never went through notifyClientAdded.
        Thread t = (Thread) clients.get(clientAddress);
        ClientEvent ce = new ClientEvent(this, clientAddress, t,
        	TransferEvent.BYTES_TRANSFERRED, buffer, start, length, direction);
        for(int i = 0; i < clientListeners.size(); i++){
            ((ClientListener)clientListeners.elementAt(i)).bytesTransferred(ce);
        }
    }
    
    /** Register a listener to hear news of data transfer events */
    public void addTransferListener(TransferListener tl){
        if(!transferListeners.contains(tl)){
            transferListeners.addElement(tl);
        }
    }
    
    /** Remove a listener */
    public void removeTransferListener(TransferListener tl){
        transferListeners.remove(tl);
    }
    
    /** Broadcast a bytes transferred event to any interested listeners */
    protected void notifyTransfer(byte[] buffer, int start, int length, int direction){
        TransferEvent te = new TransferEvent(this, TransferEvent.BYTES_TRANSFERRED, 
                buffer, start, length, direction);
        for(int i = 0; i < transferListeners.size(); i++){
            ((TransferListener)transferListeners.elementAt(i)).bytesTransferred(te);
        }
    }
    
    public static Hashtable getClients(){
        return clients;
    }
    
    public void setAudioFormat(int sampleRate, int sampleSizeInBits, 
                                          int channels, boolean signed, boolean bigEndian)
    throws RemoteException
    {
        try{
            // A channel count of 0 clears the format rather than building one.
            if(channels == 0){
                setAudioFormat((AudioFormat)null);
            }else{
                setAudioFormat(new AudioFormat(sampleRate, sampleSizeInBits, 
                                               channels,signed, bigEndian));
            }
        }catch(IOException ex){
            // IOException comes only from the AudioFormat overload, which subclasses override.
            // Here it is rethrown as a RemoteException for the remote caller.
            throw new RemoteException(ex.toString());
        }
    }
    
    /**
     * Sets the audioFormat of the source of 
     * audio data.
     *     
     * Pass null in to unset format.
     */
    public void setAudioFormat(AudioFormat af)
    throws IOException
    {
        audioFormat = af;	
    }        
    
    /** Returns ability of service to change format of data */
    public boolean canSetAudioFormat(){
        return true;
    }
    
    public AudioFormat getAudioFormat(){
        return audioFormat;
    }    
    
    public void setContentType(String type){
        this.contentType = type;
    }
    
    public String getContentType(){
        return contentType;
    }    
    
    public boolean isBigEndian() throws RemoteException{
        // True is returned when no format is set, and isSigned does the same.
        if(audioFormat == null)return true;
        return getAudioFormat().isBigEndian();
    }
    
    /**
     * Is the audio signed or unsigned
     */
    public boolean isSigned()
    throws RemoteException
    {
        if(audioFormat == null)return true;
        // Only the PCM_SIGNED encoding counts as signed, so any other encoding reports false.
        return AudioFormat.Encoding.PCM_SIGNED.equals(getAudioFormat().getEncoding());
    }    


    public boolean isOpen()
    {
        return open;
    }
    
    public boolean openConnection()
    throws RemoteException
    {
        // A single flag covers the whole server, so once any client has opened, later callers get
        // true without an address check or a client event.
        if(open)return true;

        try{
            if(allowedAddress != null)verifyClientAddress();
            // Set before getClientHost is called. If that call or the address check throws, the
            // catch puts the flag back and returns false instead of throwing.
            open = true;
            notifyClientAdded(RemoteServer.getClientHost());
        }catch(Exception ex){
            open = false;
            return false;
        }
        
        return true;
    }    
    
    
    /**
     * Closes the connection to this audio i/o service
     */
    public void closeConnection()
    throws RemoteException
    {
        if(!open) return;
        try{
            // Cleared before the client lookup, so the connection counts as closed even if
            // getClientHost fails and a RemoteException is thrown.
            open = false;
            removeClient( RemoteServer.getClientHost() );
        }catch(Exception ex){
            throw new RemoteException(ex.toString());
        }
    }    
}
