package com.valnonix.moonlight.engine;

/**
 * Gathers every platform-specific factory and provider the engine needs in one object. These cover
 * host storage, crypto, identity, display info, connections, video and audio renderers, and
 * microphone uplink.
 */
public interface EnginePlatformBindings {
  EngineHostStoreFactory getHostStoreFactory();

  EngineCryptoProviderFactory getCryptoProviderFactory();

  EngineIdentityProvider getIdentity();

  EngineDisplayInfoProvider getDisplayInfo();

  EngineConnectionFactory getConnectionFactory();

  EngineVideoRendererFactory getVideoRendererFactory ();

  EngineAudioRendererFactory getAudioRendererFactory();

  EngineMicUplinkFactory getMicUplinkFactory();
}
