#!/bin/sh
# Called by pom.xml (maven-antrun-plugin, generate-sources) with coursier's class path as $1.
# Maven can't resolve the androidx AARs, so coursier does; their classes go into target/classes
# (META-INF/services appended), their R classes are made by aapt over all the resources, and
# target/resources.ap_ is the apk that Robolectric reads.
set -e
t=target
rm -rf $t/aar $t/gen $t/classes/META-INF/services
mkdir -p $t/aar $t/gen $t/classes/META-INF/services
java -cp "$1" coursier.cli.Coursier fetch -q -A aar,jar --reconciliation '*:*:relaxed' \
    --exclude androidx.collection:collection-ktx org.jetbrains.kotlin:kotlin-stdlib:2.1.0 \
    androidx.activity:activity-compose:1.9.3 androidx.compose.material3:material3:1.3.1 \
    androidx.compose.ui:ui-test-junit4:1.7.6 androidx.test:monitor:1.8.0 > $t/deps.txt
res=
pkgs=
for f in $(cat $t/deps.txt); do
    j=$f
    case $f in *.aar)
        d=$t/aar/$(basename $f .aar)
        unzip -qo $f -d $d
        j=$d/classes.jar
        pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
        [ ! -d $d/res ] || res="$res -S $d/res" ;;
    esac
    [ -f $j ] || continue
    unzip -qo $j -d $t/classes -x 'META-INF/services/*' 2>/dev/null
    for s in $(unzip -Z1 $j 'META-INF/services/?*' 2>/dev/null); do
        unzip -p $j $s >> $t/classes/$s
    done
done
# aapt v1 knows no <id/> element in values and no android:lStar (past its framework-res.apk).
find $t/aar -path '*/res/*.xml' | xargs sed -i -e 's/<id name=/<item type="id" name=/g' \
    -e '/<attr name="android:lStar"/d' -e 's/android:lStar="[^"]*"//g'
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
    -S src/main/res $res -I /usr/share/android-framework-res/framework-res.apk \
    -J $t/gen -F $t/resources.ap_ --extra-packages ${pkgs#:}
# R.java in src/main/java is the app's own.
rm $t/gen/com/privelor/resonance/R.java
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
