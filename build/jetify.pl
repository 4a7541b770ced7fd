#!/usr/bin/perl
# Rewrites the old support-library class names in class files to their AndroidX names (what Android's
# Jetifier does), for served AARs still built against android.support. Usage: jetify.pl FILE.class...
use strict;
my @map = (
  ['android/support/annotation/', 'androidx/annotation/'],
  ['android/support/v4/view/ViewPager', 'androidx/viewpager/widget/ViewPager'],
  ['android/support/v4/view/', 'androidx/core/view/'],
  ['android/support/v4/content/', 'androidx/core/content/'],
  ['android/support/v4/graphics/', 'androidx/core/graphics/'],
  ['android/support/v4/widget/NestedScrollView', 'androidx/core/widget/NestedScrollView'],
  ['android/support/v7/widget/RecyclerView', 'androidx/recyclerview/widget/RecyclerView'],
  ['android/support/design/widget/CoordinatorLayout', 'androidx/coordinatorlayout/widget/CoordinatorLayout'],
  ['android/support/design/widget/AppBarLayout', 'com/google/android/material/appbar/AppBarLayout'],
);
my %size = (3, 4, 4, 4, 5, 8, 6, 8, 7, 2, 8, 2, 9, 4, 10, 4, 11, 4, 12, 4, 15, 3, 16, 2, 17, 4, 18, 4, 19, 2, 20, 2);
for my $f (@ARGV) {
  open my $h, '<:raw', $f or die "$f: $!"; my $b = do { local $/; <$h> }; close $h;
  next if index($b, 'android/support/') < 0;
  # walk the constant pool; only its Utf8 entries (tag 1: length, bytes) hold class names
  my ($n, $p) = (unpack('n', substr($b, 8, 2)), 10); my $out = substr($b, 0, 10);
  for (my $i = 1; $i < $n; $i++) {
    my $t = ord substr($b, $p, 1);
    if ($t == 1) {
      my $l = unpack('n', substr($b, $p + 1, 2)); my $s = substr($b, $p + 3, $l);
      $s =~ s/\Q$_->[0]\E/$_->[1]/g for @map;
      $out .= "\x01" . pack('n', length $s) . $s; $p += 3 + $l;
    } else {
      my $l = $size{$t} or die "$f: constant tag $t"; $out .= substr($b, $p, 1 + $l); $p += 1 + $l;
      $i++ if $t == 5 || $t == 6;
    }
  }
  open $h, '>:raw', $f or die "$f: $!"; print $h $out . substr($b, $p); close $h;
}
