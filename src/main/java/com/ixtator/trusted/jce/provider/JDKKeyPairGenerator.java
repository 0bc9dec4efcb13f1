/*
 * Adapts GOST key pair engines to the java.security KeyPairGenerator API, with one nested
 * generator for each algorithm name passed to the superclass. Each nested class owns one engine, a
 * parameter object and an initialised flag. A spec-based initialize reads the container and
 * optional PIN code from a GOST3410KeyGenParameterSpec, wraps them in GOSTKeyGenerationParameters
 * and initialises the engine. generateKeyPair then asks the engine for an AsymmetricCipherKeyPair
 * and wraps its two halves in the provider's JDK key classes. No key size or SecureRandom passed
 * to any initialize ever reaches an engine, and the four generators whose names end in DH reuse
 * the key classes of the signing generators.
 */
package com.ixtator.trusted.jce.provider;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.KeyGenerationParameters;
import com.ixtator.trusted.crypto.generators.GOST3410ELKeyPairGenerator;
import com.ixtator.trusted.crypto.generators.GOST3410KeyPairGenerator;
import com.ixtator.trusted.crypto.generators.GOST3410v12256KeyPairGenerator;
import com.ixtator.trusted.crypto.generators.GOST3410v12512KeyPairGenerator;
import com.ixtator.trusted.crypto.generators.GOSTDHKeyPairGenerator;
import com.ixtator.trusted.crypto.generators.GOSTECDHKeyPairGenerator;
import com.ixtator.trusted.crypto.generators.GOSTv12256DHKeyPairGenerator;
import com.ixtator.trusted.crypto.generators.GOSTv12512DHKeyPairGenerator;
import com.ixtator.trusted.crypto.params.GOST3410ELPrivateKeyParameters;
import com.ixtator.trusted.crypto.params.GOST3410ELPublicKeyParameters;
import com.ixtator.trusted.crypto.params.GOST3410KeyGenParameterSpec;
import com.ixtator.trusted.crypto.params.GOST3410PrivateKeyParameters;
import com.ixtator.trusted.crypto.params.GOST3410PublicKeyParameters;
import com.ixtator.trusted.crypto.params.GOST3410v12256PrivateKeyParameters;
import com.ixtator.trusted.crypto.params.GOST3410v12256PublicKeyParameters;
import com.ixtator.trusted.crypto.params.GOST3410v12512PrivateKeyParameters;
import com.ixtator.trusted.crypto.params.GOST3410v12512PublicKeyParameters;
import com.ixtator.trusted.crypto.params.GOSTKeyGenerationParameters;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

public abstract class JDKKeyPairGenerator
    extends KeyPairGenerator
{
    public JDKKeyPairGenerator(String algorithmName)
    {
        super(algorithmName);
    }

    /**
     * Re-declared abstract so every nested generator must supply its own size-based initialize and
     * its own generateKeyPair.
     */
    public abstract void initialize(int strength, SecureRandom random);

    public abstract KeyPair generateKeyPair();

    public static class GOST3410v12512
        extends JDKKeyPairGenerator
    {
        /**
         * Parameters built by the last spec-based initialize that passed the type check; null
         * until then, and generateKeyPair hands whatever it holds to the engine.
         */
        KeyGenerationParameters param;
        GOST3410v12512KeyPairGenerator engine = new GOST3410v12512KeyPairGenerator();
        /**
         * True once engine.init has run with the current param; while false, the next
         * generateKeyPair initialises the engine again before generating.
         */
        boolean initialised = false;

        public GOST3410v12512()
        {
            super("GOST3410v12512");
        }

        /**
         * Takes a key size and randomness but uses neither: it prints a notice and clears the
         * flag, so the next generateKeyPair re-initialises the engine with the stored param.
         */
        public void initialize(
            int strength,
            SecureRandom random)
        {
        	System.out.println("Method \"initialize(strength,random)\" not using.");
        	initialised = false;
        }

        /**
         * Only a GOST3410KeyGenParameterSpec is accepted; anything else, including null because
         * instanceof is false for null, throws before any field changes.
         */
        public void initialize(AlgorithmParameterSpec params)
            throws InvalidAlgorithmParameterException
        {
            if (!(params instanceof GOST3410KeyGenParameterSpec))
            {
                throw new InvalidAlgorithmParameterException("parameter object not a GOST3410KeyGenParameterSpec");
            }

            GOST3410KeyGenParameterSpec GOST3410P = (GOST3410KeyGenParameterSpec)params;
            // A spec that asks for a PIN code passes it with the container; otherwise only the
            // container goes into the parameters.
            if(GOST3410P.isNeedPinCode())
            	param = new GOSTKeyGenerationParameters(GOST3410P.getContainer(), GOST3410P.getPinCode());
            else
            	param = new GOSTKeyGenerationParameters(GOST3410P.getContainer());
        	
            // The flag is set only after engine.init returns, so if init throws, initialised keeps
            // its old value while param already holds the new parameters.
            engine.init(param);
            initialised = true;
        }

        public KeyPair generateKeyPair()
        {
            // Reached when the size-based initialize ran last or when no initialize ran; in the
            // second case param is still null when it is passed to engine.init.
            if (!initialised)
            {
            	engine.init(param);
                initialised = true;
            }

            AsymmetricCipherKeyPair pair = engine.generateKeyPair();
            // The casts expect v12512 parameter objects from the engine; any other type fails here
            // with ClassCastException.
            GOST3410v12512PublicKeyParameters pub = (GOST3410v12512PublicKeyParameters)pair.getPublic();
            GOST3410v12512PrivateKeyParameters priv = (GOST3410v12512PrivateKeyParameters)pair.getPrivate();

            // Each half goes into the matching JDK key class, so callers get java.security key
            // objects rather than engine parameters.
            return new KeyPair(new JDKGOST3410v12512PublicKey(pub), new JDKGOST3410v12512PrivateKey(priv));
        }
    }

    /**
     * Same flow as GOST3410v12512, with the v12256 engine, parameter types and key classes.
     */
    public static class GOST3410v12256
        extends JDKKeyPairGenerator
    {
        KeyGenerationParameters param;
        GOST3410v12256KeyPairGenerator engine = new GOST3410v12256KeyPairGenerator();
        boolean initialised = false;

        public GOST3410v12256()
        {
            super("GOST3410v12256");
        }

        /**
         * Ignores both arguments, prints a notice and clears the flag, so the stored param is
         * applied again on the next generation.
         */
        public void initialize(
            int strength,
            SecureRandom random)
        {
        	System.out.println("Method \"initialize(strength,random)\" not using.");
        	initialised = false;
        }

        /**
         * Rejects any spec type other than GOST3410KeyGenParameterSpec, then stores the container
         * (and PIN code if the spec needs one) and initialises the engine straight away.
         */
        public void initialize(AlgorithmParameterSpec params)
            throws InvalidAlgorithmParameterException
        {
            if (!(params instanceof GOST3410KeyGenParameterSpec))
            {
                throw new InvalidAlgorithmParameterException("parameter object not a GOST3410KeyGenParameterSpec");
            }

            GOST3410KeyGenParameterSpec GOST3410P = (GOST3410KeyGenParameterSpec)params;
            if(GOST3410P.isNeedPinCode())
            	param = new GOSTKeyGenerationParameters(GOST3410P.getContainer(), GOST3410P.getPinCode());
            else
            	param = new GOSTKeyGenerationParameters(GOST3410P.getContainer());
        	
            engine.init(param);
            initialised = true;
        }

        public KeyPair generateKeyPair()
        {
            if (!initialised)
            {
            	// With no earlier spec-based initialize, param is null here.
            	engine.init(param);
                initialised = true;
            }

            AsymmetricCipherKeyPair pair = engine.generateKeyPair();
            // The casts tie this generator to the v12256 parameter classes that its engine
            // returns.
            GOST3410v12256PublicKeyParameters pub = (GOST3410v12256PublicKeyParameters)pair.getPublic();
            GOST3410v12256PrivateKeyParameters priv = (GOST3410v12256PrivateKeyParameters)pair.getPrivate();

            return new KeyPair(new JDKGOST3410v12256PublicKey(pub), new JDKGOST3410v12256PrivateKey(priv));
        }
    }
		
    /**
     * Same flow again, driving the EL engine and producing EL key parameters and key classes.
     */
    public static class GOST3410EL
        extends JDKKeyPairGenerator
    {
        KeyGenerationParameters param;
        GOST3410ELKeyPairGenerator engine = new GOST3410ELKeyPairGenerator();
        boolean initialised = false;

        public GOST3410EL()
        {
            super("GOST3410EL");
        }

        public void initialize(
            int strength,
            SecureRandom random)
        {
        	// Neither the strength nor the random value is used; clearing the flag makes
        	// generateKeyPair initialise the engine again with the stored param.
        	System.out.println("Method \"initialize(strength,random)\" not using.");
        	initialised = false;
        }

        /**
         * Each accepted spec replaces param and initialises the engine again, so the most recent
         * spec decides the next keys.
         */
        public void initialize(AlgorithmParameterSpec params)
            throws InvalidAlgorithmParameterException
        {
            if (!(params instanceof GOST3410KeyGenParameterSpec))
            {
                throw new InvalidAlgorithmParameterException("parameter object not a GOST3410KeyGenParameterSpec");
            }

            GOST3410KeyGenParameterSpec GOST3410P = (GOST3410KeyGenParameterSpec)params;
            if(GOST3410P.isNeedPinCode())
            	param = new GOSTKeyGenerationParameters(GOST3410P.getContainer(), GOST3410P.getPinCode());
            else
            	param = new GOSTKeyGenerationParameters(GOST3410P.getContainer());

            engine.init(param);
            initialised = true;
        }

        public KeyPair generateKeyPair()
        {
            // Lazy initialisation uses whatever param holds, including null if no spec was ever
            // given.
            if (!initialised)
            {
            	engine.init(param);
                initialised = true;
            }

            AsymmetricCipherKeyPair pair = engine.generateKeyPair();
            // The engine's output must be EL parameter objects, or these casts throw
            // ClassCastException.
            GOST3410ELPublicKeyParameters pub = (GOST3410ELPublicKeyParameters)pair.getPublic();
            GOST3410ELPrivateKeyParameters priv = (GOST3410ELPrivateKeyParameters)pair.getPrivate();

            return new KeyPair(new JDKGOST3410ELPublicKey(pub), new JDKGOST3410ELPrivateKey(priv));
        }
    }
    
    /**
     * Same flow for the GOST3410 engine, wrapping its output in the GOST3410 JDK key classes.
     */
    public static class GOST3410
        extends JDKKeyPairGenerator
    {
        KeyGenerationParameters param;
        GOST3410KeyPairGenerator engine = new GOST3410KeyPairGenerator();
        boolean initialised = false;

        public GOST3410()
        {
            super("GOST3410");
        }

        public void initialize(
            int strength,
            SecureRandom random)
        {
        	// Prints a notice and clears the flag; the size and random arguments are dropped.
        	System.out.println("Method \"initialize(strength,random)\" not using.");
        	initialised = false;
        }

        /**
         * Only the container and optional PIN code from the spec reach the engine.
         */
        public void initialize(AlgorithmParameterSpec params)
            throws InvalidAlgorithmParameterException
        {
            if (!(params instanceof GOST3410KeyGenParameterSpec))
            {
                throw new InvalidAlgorithmParameterException("parameter object not a GOST3410KeyGenParameterSpec");
            }

            GOST3410KeyGenParameterSpec GOST3410P = (GOST3410KeyGenParameterSpec)params;
            if(GOST3410P.isNeedPinCode())
            	param = new GOSTKeyGenerationParameters(GOST3410P.getContainer(), GOST3410P.getPinCode());
            else
            	param = new GOSTKeyGenerationParameters(GOST3410P.getContainer());
            
            engine.init(param);
            initialised = true;
        }

        public KeyPair generateKeyPair()
        {
            // Covers generation without a fresh spec-based initialize, reusing the last param or
            // null.
            if (!initialised)
            {
            	engine.init(param);
                initialised = true;
            }

            AsymmetricCipherKeyPair pair = engine.generateKeyPair();
            // The casts assume GOST3410 parameter objects from the engine.
            GOST3410PublicKeyParameters pub = (GOST3410PublicKeyParameters)pair.getPublic();
            GOST3410PrivateKeyParameters priv = (GOST3410PrivateKeyParameters)pair.getPrivate();

            return new KeyPair(new JDKGOST3410PublicKey(pub), new JDKGOST3410PrivateKey(priv));
        }
    }
    
    /**
     * Same generation flow with its own engine, but the spec arrives through the two-argument
     * initialize and the keys use the GOST3410v12512 parameter and key classes.
     */
    public static class GOSTv12512DH
        extends JDKKeyPairGenerator
    {
        KeyGenerationParameters param;
        GOSTv12512DHKeyPairGenerator engine = new GOSTv12512DHKeyPairGenerator();
        boolean initialised = false;

        public GOSTv12512DH()
        {
            super("GOSTv12512DH");
        }

        /**
         * Empty: unlike the signing generators it leaves the flag as it is, so an engine already
         * set up from a spec stays in use.
         */
        public void initialize(
            int strength,
            SecureRandom random)
        {
        }

        /**
         * The SecureRandom argument is ignored; only the spec's container and optional PIN code
         * reach the engine.
         */
        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidAlgorithmParameterException
        {
            if (!(params instanceof GOST3410KeyGenParameterSpec))
            {
                throw new InvalidAlgorithmParameterException("parameter object not a GOSTv12512DHKeyGenParameterSpec");
            }

            GOST3410KeyGenParameterSpec GOST3410P = (GOST3410KeyGenParameterSpec)params;
            if(GOST3410P.isNeedPinCode())
            	param = new GOSTKeyGenerationParameters(GOST3410P.getContainer(), GOST3410P.getPinCode());
            else
            	param = new GOSTKeyGenerationParameters(GOST3410P.getContainer());
        	
            // The engine is initialised here so the following generateKeyPair can skip its lazy
            // init.
            engine.init(param);
            initialised = true;
        }

        public KeyPair generateKeyPair()
        {
            // Without an earlier spec, param is null when passed to engine.init.
            if (!initialised)
            {
            	engine.init(param);
                initialised = true;
            }

            AsymmetricCipherKeyPair pair = engine.generateKeyPair();
            // The output is read as GOST3410v12512 parameter objects, so the engine must return
            // those types.
            GOST3410v12512PublicKeyParameters pub = (GOST3410v12512PublicKeyParameters)pair.getPublic();
            GOST3410v12512PrivateKeyParameters priv = (GOST3410v12512PrivateKeyParameters)pair.getPrivate();

            return new KeyPair(new JDKGOST3410v12512PublicKey(pub), new JDKGOST3410v12512PrivateKey(priv));
        }
    }
    
    /**
     * Like GOSTv12512DH, but with the GOSTv12256DH engine and the GOST3410v12256 parameter and key
     * classes.
     */
    public static class GOSTv12256DH
        extends JDKKeyPairGenerator
    {
        KeyGenerationParameters param;
        GOSTv12256DHKeyPairGenerator engine = new GOSTv12256DHKeyPairGenerator();
        boolean initialised = false;

        public GOSTv12256DH()
        {
            super("GOSTv12256DH");
        }

        /**
         * Does nothing and leaves the flag unchanged, so it neither resets nor sets up the engine.
         */
        public void initialize(
            int strength,
            SecureRandom random)
        {
        }

        /**
         * Accepts the spec through the two-argument form and ignores the SecureRandom.
         */
        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidAlgorithmParameterException
        {
            if (!(params instanceof GOST3410KeyGenParameterSpec))
            {
                throw new InvalidAlgorithmParameterException("parameter object not a GOSTv12256DHKeyGenParameterSpec");
            }

            GOST3410KeyGenParameterSpec GOST3410P = (GOST3410KeyGenParameterSpec)params;
            if(GOST3410P.isNeedPinCode())
            	param = new GOSTKeyGenerationParameters(GOST3410P.getContainer(), GOST3410P.getPinCode());
            else
            	param = new GOSTKeyGenerationParameters(GOST3410P.getContainer());
        	
            engine.init(param);
            initialised = true;
        }

        public KeyPair generateKeyPair()
        {
            // Initialises the engine from param only if no spec-based initialize has already done
            // so.
            if (!initialised)
            {
            	engine.init(param);
                initialised = true;
            }

            AsymmetricCipherKeyPair pair = engine.generateKeyPair();
            // The casts expect GOST3410v12256 parameter objects from this engine.
            GOST3410v12256PublicKeyParameters pub = (GOST3410v12256PublicKeyParameters)pair.getPublic();
            GOST3410v12256PrivateKeyParameters priv = (GOST3410v12256PrivateKeyParameters)pair.getPrivate();

            return new KeyPair(new JDKGOST3410v12256PublicKey(pub), new JDKGOST3410v12256PrivateKey(priv));
        }
    }
    
    /**
     * Spec handling matches the other DH generators; the keys are wrapped in the EL parameter and
     * key classes.
     */
    public static class GOSTECDH
        extends JDKKeyPairGenerator
    {
        KeyGenerationParameters param;
        GOSTECDHKeyPairGenerator engine = new GOSTECDHKeyPairGenerator();
        boolean initialised = false;

        public GOSTECDH()
        {
            super("GOSTECDH");
        }

        /**
         * Empty body: the size and random arguments change nothing, and the flag is left as it is.
         */
        public void initialize(
            int strength,
            SecureRandom random)
        {
        }

        /**
         * Only a GOST3410KeyGenParameterSpec passes; its container and optional PIN code become
         * the engine parameters, and random is unused.
         */
        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidAlgorithmParameterException
        {
            if (!(params instanceof GOST3410KeyGenParameterSpec))
            {
                throw new InvalidAlgorithmParameterException("parameter object not a GOSTECDHKeyGenParameterSpec");
            }

            GOST3410KeyGenParameterSpec GOST3410P = (GOST3410KeyGenParameterSpec)params;
            if(GOST3410P.isNeedPinCode())
            	param = new GOSTKeyGenerationParameters(GOST3410P.getContainer(), GOST3410P.getPinCode());
            else
            	param = new GOSTKeyGenerationParameters(GOST3410P.getContainer());
            
            engine.init(param);
            initialised = true;
        }

        public KeyPair generateKeyPair()
        {
            // Falls back to initialising with the stored param, which is null if no spec was
            // given.
            if (!initialised)
            {
            	engine.init(param);
                initialised = true;
            }

            AsymmetricCipherKeyPair pair = engine.generateKeyPair();
            // The casts require EL parameter objects from the engine.
            GOST3410ELPublicKeyParameters pub = (GOST3410ELPublicKeyParameters)pair.getPublic();
            GOST3410ELPrivateKeyParameters priv = (GOST3410ELPrivateKeyParameters)pair.getPrivate();

            return new KeyPair(new JDKGOST3410ELPublicKey(pub), new JDKGOST3410ELPrivateKey(priv));
        }
    }
    
    /**
     * Spec handling matches the other DH generators; the keys use the GOST3410 parameter and key
     * classes.
     */
    public static class GOSTDH
        extends JDKKeyPairGenerator
    {
        KeyGenerationParameters param;
        GOSTDHKeyPairGenerator engine = new GOSTDHKeyPairGenerator();
        boolean initialised = false;

        public GOSTDH()
        {
            super("GOSTDH");
        }

        public void initialize(
            int strength,
            SecureRandom random)
        {
        	// Unlike the other three DH generators, this one prints a notice and clears the flag,
        	// so the next generation initialises the engine again.
        	System.out.println("Method \"initialize(strength,random)\" not using.");
        	initialised = false;
        }

        /**
         * Only the two-argument form is overridden; the random value is ignored and the spec
         * supplies the container and optional PIN code.
         */
        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidAlgorithmParameterException
        {
            if (!(params instanceof GOST3410KeyGenParameterSpec))
            {
                throw new InvalidAlgorithmParameterException("parameter object not a GOSTDHKeyGenParameterSpec");
            }

            GOST3410KeyGenParameterSpec GOST3410P = (GOST3410KeyGenParameterSpec)params;
            if(GOST3410P.isNeedPinCode())
            	param = new GOSTKeyGenerationParameters(GOST3410P.getContainer(), GOST3410P.getPinCode());
            else
            	param = new GOSTKeyGenerationParameters(GOST3410P.getContainer());
        	
            engine.init(param);
            initialised = true;
        }

        public KeyPair generateKeyPair()
        {
            // Runs after the size-based initialize or when no spec was ever given, re-initialising
            // the engine with param.
            if (!initialised)
            {
            	engine.init(param);
                initialised = true;
            }

            AsymmetricCipherKeyPair pair = engine.generateKeyPair();
            // The casts require GOST3410 parameter objects from the engine.
            GOST3410PublicKeyParameters pub = (GOST3410PublicKeyParameters)pair.getPublic();
            GOST3410PrivateKeyParameters priv = (GOST3410PrivateKeyParameters)pair.getPrivate();

            return new KeyPair(new JDKGOST3410PublicKey(pub), new JDKGOST3410PrivateKey(priv));
        }
    }    
}
